/*
 * Looks up the scan dialog's five views in a source view, stores them in the fragment's fields and
 * attaches debounced click listeners to the scan frame and the exit button, both calling the same
 * onViewClicked. The constructor does all binding at once. unbind must be called exactly once
 * afterwards, and a second call throws because target is already null.
 */
package com.taltetro.mshkeeper;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Fills the fragment's view fields from source and wires the clicks of the exit button and the scan
 * frame. unbind clears both again.
 */
public class ScanDialogFragment_ViewBinding implements Unbinder {
  private ScanDialogFragment target;

  /**
   * Both views are kept so unbind can remove their listeners, which otherwise keep the fragment
   * reachable through the anonymous classes.
   */
  private View view7f0700a1;

  private View view7f09007e;

  public ScanDialogFragment_ViewBinding(final ScanDialogFragment target, View source) {
    this.target = target;

    View view;
    target.theQRCodeImageView = Utils.findRequiredViewAsType(source, R.id.theQRCodeImageView, "field 'theQRCodeImageView'", ImageView.class);
    // A missing view makes the lookup fail at once; the quoted text only names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.theScanFrameLayout, "field 'theScanFrameLayout' and method 'onViewClicked'");
    target.theScanFrameLayout = Utils.castView(view, R.id.theScanFrameLayout, "field 'theScanFrameLayout'", FrameLayout.class);
    view7f09007e = view;
    // The debouncing listener drops clicks that follow too closely on a previous one and passes no
    // view on, so the fragment cannot tell the frame from the button.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.theMessageTextView = Utils.findRequiredViewAsType(source, R.id.theMessageTextView, "field 'theMessageTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.theExitButton, "field 'theExitButton' and method 'onViewClicked'");
    target.theExitButton = Utils.castView(view, R.id.theExitButton, "field 'theExitButton'", Button.class);
    view7f0700a1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.theContentRelativeLayout = Utils.findRequiredViewAsType(source, R.id.theContentRelativeLayout, "field 'theContentRelativeLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ScanDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that a repeated call hits the check above.
    this.target = null;

    target.theQRCodeImageView = null;
    target.theScanFrameLayout = null;
    target.theMessageTextView = null;
    target.theExitButton = null;
    target.theContentRelativeLayout = null;

    view7f0700a1.setOnClickListener(null);
    view7f0700a1 = null;
    view7f09007e.setOnClickListener(null);
    view7f09007e = null;
  }
}
