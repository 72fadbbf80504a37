/*
 * Stand-in for ExoPlayer 2.9's ui.PlayerView: a FrameLayout that layouts can hold and that keeps
 * the player it is given. The player stand-in decodes no frames, so there is nothing to draw.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private Player player;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }
}
