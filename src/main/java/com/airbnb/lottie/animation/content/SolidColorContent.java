/*
 * Draws a shape stroke in one solid color: the stroke's cap, join, miter limit, opacity, width and
 * dash settings go to the base stroke class, and this class animates only the color. Each draw
 * writes the current color, plus an optional color filter, into the inherited paint before handing
 * off to the base drawing. Value callbacks can replace the color's values, or install, swap or
 * remove a color filter animation on the layer.
 */
package com.airbnb.lottie.animation.content;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;

import com.airbnb.lottie.LottieDrawable;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ColorKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ValueCallbackKeyframeAnimation;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.value.LottieValueCallback;

public class SolidColorContent extends BaseStrokeContent {

    private final BaseLayer layer;
    private final String name;
    private final BaseKeyframeAnimation color;
    /**
     * Null until a COLOR_FILTER callback is installed, and null again once that callback is
     * removed; draw only touches the paint's filter while this is set.
     */
    private BaseKeyframeAnimation colorFilter;
    private final boolean hidden;

    public SolidColorContent(LottieDrawable lottieDrawable, BaseLayer layer, ShapeStroke stroke) {
        super(lottieDrawable, layer, stroke.getCapType().toPaintCap(), stroke.getJoinType().toPaintJoin(), stroke.getMiterLimit(),
                stroke.getOpacity(), stroke.getWidth(), stroke.getLineDashPattern(), stroke.getDashOffset());
        this.layer = layer;
        this.name = stroke.getName();
        this.hidden = stroke.isHidden();
        color = stroke.getColor().createAnimation();
        color.addUpdateListener(this);
        layer.addAnimation(color);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        if (hidden) {
            return;
        }
        // The cast assumes the stroke's color model creates a ColorKeyframeAnimation; any other
        // type throws here.
        paint.setColor(((ColorKeyframeAnimation) color).getIntValue());
        if (colorFilter != null) {
            paint.setColorFilter((ColorFilter) colorFilter.getValue());
        }
        super.draw(canvas, parentMatrix, parentAlpha);
    }

    @Override
    public void addValueCallback(Object property, LottieValueCallback callback) {
        super.addValueCallback(property, callback);
        if (property == LottieProperty.STROKE_COLOR) {
            color.setValueCallback(callback);
        } else if (property == LottieProperty.COLOR_FILTER) {
            // The previous filter animation leaves the layer first, so replacing a callback never
            // leaves two filter animations registered.
            if (colorFilter != null) {
                layer.removeAnimation(colorFilter);
            }
            if (callback == null) {
                colorFilter = null;
            } else {
                colorFilter = new ValueCallbackKeyframeAnimation(callback);
                colorFilter.addUpdateListener(this);
                layer.addAnimation(colorFilter);
            }
        }
    }
}
