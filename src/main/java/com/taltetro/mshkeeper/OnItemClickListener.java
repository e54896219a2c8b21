/*
 * Callback that reports an item click by its string value.
 */
package com.taltetro.mshkeeper;

public interface OnItemClickListener {
    void OnItemClicked(String value);
}
