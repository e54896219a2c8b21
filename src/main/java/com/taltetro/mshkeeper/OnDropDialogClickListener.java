/*
 * Callback that reports an item click as a boolean status.
 */
package com.taltetro.mshkeeper;

public interface OnDropDialogClickListener {
    void OnItemClicked(boolean status);
}
