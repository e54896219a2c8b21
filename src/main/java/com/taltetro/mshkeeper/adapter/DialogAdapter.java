/*
 * List adapter that shows each URL string in a row and reports the tapped URL to a listener. Each
 * row's text view carries its position as a tag, which the shared onClick reads back to look up
 * the URL.
 */
package com.taltetro.mshkeeper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetro.mshkeeper.OnItemClickListener;
import com.taltetro.mshkeeper.R;

import java.util.ArrayList;

public class DialogAdapter extends BaseAdapter implements View.OnClickListener {
  private OnItemClickListener onItemClickListener;
  private Context mContext;
  private ArrayList<String> mUrls;

  public DialogAdapter(Context context, ArrayList<String> urls) {
    mContext = context;
    mUrls = urls;
  }

  /**
   * Must be set before any row is clicked, since onClick calls it without a null check.
   */
  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  @Override
  public int getCount() {
    return mUrls.size();
  }

  @Override
  public Object getItem(int i) {
    return mUrls.get(i);
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    Holder holder = null;
    // Recycled rows reuse their stored holder; only new rows are inflated and looked up.
    if (view == null) {
      view = LayoutInflater.from(mContext).inflate(R.layout.item_dialog, null);
      holder = new Holder();
      holder.tvItem = view.findViewById(R.id.tv_item);
      view.setTag(holder);
    } else {
      holder = (Holder) view.getTag();
    }
    holder.tvItem.setText(mUrls.get(i));
    // Reset on every bind because a recycled row may now show a different position.
    holder.tvItem.setTag(i);
    holder.tvItem.setOnClickListener(this);
    return view;
  }

  @Override
  public void onClick(View view) {
    onItemClickListener.OnItemClicked(mUrls.get((int)view.getTag()));
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  private class Holder {
    TextView tvItem;
  }
}
