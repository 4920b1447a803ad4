package com.torvoza.android.base.ui;

/**
 * Concrete ActivityBase0 with no entity and no binder, for screens that only act on their intent.
 */
public class ActivityBase1 extends ActivityBase0 {
}
