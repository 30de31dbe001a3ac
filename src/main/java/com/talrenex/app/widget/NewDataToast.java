/*
 * Builds a custom-layout toast 48 dp below the top of the screen and as wide as the screen. It can
 * carry a sound that starts when the toast shows and frees its player when it ends.
 */
package com.talrenex.app.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.app.cqcb.activity.R;

/**
 * Toast under the title bar telling how many items a refresh brought; it can play a short sound.
 */
public class NewDataToast extends Toast {

	private MediaPlayer player;

	/**
	 * Private, so instances come only from makeText, which sets the view a Toast needs before
	 * show.
	 */
	private NewDataToast(Context context) {
		super(context);
	}

	public static NewDataToast makeText(Context context, CharSequence text, boolean sound) {
		NewDataToast toast = new NewDataToast(context);
		View v = LayoutInflater.from(context).inflate(R.layout.new_data_toast, null);
		((TextView) v.findViewById(R.id.new_data_toast_message)).setText(text);
		toast.setView(v);
		toast.setDuration(Toast.LENGTH_SHORT);
		// 48 dp in pixels, so 96 at density 2.
		int y = (int) (48 * context.getResources().getDisplayMetrics().density);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, y);
		if (sound) {
			// create returns null when the sound can't be prepared
			toast.player = MediaPlayer.create(context, R.raw.newdatatoast);
		}
		return toast;
	}

	@Override
	public void show() {
		super.show();
		if (player != null) {
			// Frees the player once the sound has played through.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}
}
