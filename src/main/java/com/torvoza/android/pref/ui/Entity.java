/*
 * Wraps one cloud backup file as a list item. Its name is the file's modification time, formatted
 * with the device's date and time formats into the backed_at string, and delete removes the cloud
 * file. getEntityId returns null, so items carry no id.
 */
package com.torvoza.android.pref.ui;

import android.text.format.DateFormat;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.DeleteFeature;
import com.fenvilix.torvoza.api.entity.EntityBase;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.Application;

import java.util.Date;

class Entity extends EntityBase implements DeleteFeature {
  
  private static final long serialVersionUID = 6485601749098507892L;
  
  protected final OwnerFile inner;
  
  public Entity(OwnerFile inner) {
    this.inner = inner;
  }
  
  public OwnerFile getInnerFile() {
    return this.inner;
  }
  
  @Override
  public String getName() {
    long modificationTime = inner.getModificationTime();
    Date date = new Date(modificationTime);
    
    String text = Application.get().getString(R.string.backed_at,
        DateFormat.getDateFormat(Application.get()).format(date),
        DateFormat.getTimeFormat(Application.get()).format(date));
    return text;
  }
  
  @Override
  public com.fenvilix.torvoza.api.entity.Entity.Id getEntityId() {
    return null;
  }

  @Override
  public void delete() throws Exception {
      this.inner.removeFile();
  }

}
