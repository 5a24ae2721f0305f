/*
 * A Button that eases its scale to 0.9 while pressed and back to 1 when released, each change
 * taking 100 ms.
 */
package com.mellevia.fashiongirlselfie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A button that shrinks a little while it is pressed. */
public class AnimationButton extends Button {
    public AnimationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Press and release go through the same view animator, so a quick release replaces the
        // running shrink instead of waiting for it to end.
        float scale = pressed ? 0.9f : 1f;
        animate().scaleX(scale).scaleY(scale).setDuration(100);
    }
}
