/*
 * Shows an ARGB colour picker built from four SeekBars of 0 to 255, which start from the channels
 * of the initial colour. Every move of any bar rebuilds the whole colour from all four bars and
 * paints it on the swatch. The positive button reads the same four bars and passes the packed
 * colour to the listener. The layout's children come in a fixed order (swatch, label, then the
 * alpha, red, green and blue bars), and code that reaches into the view by index depends on that
 * order.
 */
package sg.zalridor.internal.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks an ARGB colour with one slider each for alpha, red, green and blue over a swatch of the
 * colour. The views are built in code, so the dialog needs no resources of its own. Accepting
 * hands the colour to the listener and dismisses the dialog.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * Alpha, red, green and blue, in the order Color.argb takes them.
	 */
	private final SeekBar[] mChannels = new SeekBar[4];
	private final View mSwatch;

	public ColorPickerDialog(Context context, final OnColorChangedListener listener,
			int initialColor, int titleResId, int acceptResId, int alphaResId) {
		super(context);
		setTitle(titleResId);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mSwatch = new View(context);
		// The height of 64 is in pixels, as LayoutParams sizes are.
		layout.addView(mSwatch, LinearLayout.LayoutParams.MATCH_PARENT, 64);
		TextView alphaLabel = new TextView(context);
		alphaLabel.setText(alphaResId);
		layout.addView(alphaLabel);
		int[] start = { Color.alpha(initialColor), Color.red(initialColor),
				Color.green(initialColor), Color.blue(initialColor) };
		for (int i = 0; i < mChannels.length; i++) {
			mChannels[i] = new SeekBar(context);
			// 255 is the top of one colour channel, so a bar's progress is the channel value
			// itself.
			mChannels[i].setMax(255);
			mChannels[i].setProgress(start[i]);
			// The listener is set after setProgress, so loading the start values does not fire it,
			// and the swatch therefore gets the initial colour separately once the bars exist.
			mChannels[i].setOnSeekBarChangeListener(this);
			layout.addView(mChannels[i]);
		}
		mSwatch.setBackgroundColor(initialColor);
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getText(acceptResId), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.colorChanged(getColor());
			}
		});
	}

	private int getColor() {
		// Packs the four bars into one int; for example, bars at 255, 0, 255, 255 give 0xFFFF00FF.
		return Color.argb(mChannels[0].getProgress(), mChannels[1].getProgress(),
				mChannels[2].getProgress(), mChannels[3].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mSwatch.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
