/*
 * A popup bar that shows a message and a button and reports to a listener. hidePopupCart arms a
 * one-shot Timer that asks the listener to close after the given seconds. Tapping the button
 * cancels that pending close and asks for the cart instead. Both listener calls are posted to the
 * view, so they run on the UI thread rather than the Timer's thread. hideTimer holds only the most
 * recent timer.
 */
package com.weltara.app.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltara.beta.R;

import java.util.Timer;
import java.util.TimerTask;

public class PopupCartView extends LinearLayout {
	private TextView cartText;
	private Button cartButton;
	private Timer hideTimer;
	private OnPopupCartViewListener popupListener;

	public PopupCartView(Context context) {
		super(context);
		
		initViews();
	}
	
	public PopupCartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews();
	}
	
	public PopupCartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initViews();
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public PopupCartView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		
		initViews();
	}
	
	private void initViews() {
		inflate(getContext(), R.layout.layout_popup_cart, this);
		
		cartText = (TextView)findViewById(R.id.text_cart);
		cartButton = (Button)findViewById(R.id.button_cart);
		
		cartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancelling first means a close can no longer fire after the user has chosen the
				// cart.
				if (hideTimer != null) {
					hideTimer.cancel();
					hideTimer = null;
				}

				if (popupListener != null) {
					PopupCartView.this.post(new Runnable() {
						@Override
						public void run() {
							popupListener.onPopupCart();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Re-arming cancels any earlier timer, so only the latest delay counts. The delay is seconds
	 * times 1000 ms, so 3 gives 3000 ms; 0 closes at once, and a negative value makes schedule
	 * throw IllegalArgumentException.
	 */
	public void hidePopupCart(int seconds) {
		if (hideTimer != null) {
			try {
				hideTimer.cancel();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		
		final Timer timer = new Timer();
		hideTimer = timer;
		hideTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer's own thread, so the listener call below is posted back
				// to the view. The timer ends its thread, and forgets itself unless a newer one
				// has taken its place.
				timer.cancel();
				if (hideTimer == timer) {
					hideTimer = null;
				}
				
				if (popupListener != null) {
					PopupCartView.this.post(new Runnable() {
						@Override
						public void run() {
							popupListener.onPopupClose();
						}
					});
				}
			}
		}, seconds * 1000);
	}
	
	public void setCartMessage(String message) {
		cartText.setText(message);
	}
	
	public void setCartButtonText(String buttonText) {
		cartButton.setText(buttonText);
	}
	
	/**
	 * Both callbacks are skipped while no listener is set.
	 */
	public void setOnPopupCartViewListener(OnPopupCartViewListener listener) {
		this.popupListener = listener;
	}
	
	public interface OnPopupCartViewListener {
		void onPopupCart();
		void onPopupClose();
	}
}
