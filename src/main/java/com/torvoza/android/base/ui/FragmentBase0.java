/*
 * Base fragment whose protected flag markForDetach sets true.
 */
package com.torvoza.android.base.ui;

import android.app.Fragment;

public class FragmentBase0 extends Fragment {

	protected boolean detached = false;

    public void markForDetach() {
    	detached=true;
    }
}
