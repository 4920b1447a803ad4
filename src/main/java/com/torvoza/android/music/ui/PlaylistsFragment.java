/*
 * Tab fragment that lists a PlaylistsEntity through the generic list binder and leaves the host's
 * title unchanged. It rebinds whenever it resumes or becomes visible again, so the list picks up
 * changes made while it was off screen.
 */
package com.torvoza.android.music.ui;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.music.functionality.PlaylistsEntity;

public class PlaylistsFragment extends EntityFragment<PlaylistsEntity> {

  @Override
  protected boolean isInTab() {
    return true;
  }

  @Override
  protected Binder<PlaylistsEntity> createBinder() {
    // The override of customTitle is left empty so the list does not retitle the host activity.
    return new ListBinderEntity<PlaylistsEntity, Entity>() {
      @Override
      protected void customTitle() {
        // main activity title should not be changed
      }
    };
  }

  @Override
  protected PlaylistsEntity createEntity() {
    return new PlaylistsEntity();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    getBinder().rebind();
  }
  
  @Override
  public void onHiddenChanged(boolean hidden) {
    // Rebinds only when the fragment is becoming visible; hiding it does not rebind.
    if (!hidden) getBinder().rebind();
    super.onHiddenChanged(hidden);
  }
}
