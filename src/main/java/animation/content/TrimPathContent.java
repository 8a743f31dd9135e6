/*
 * Wraps a shape's trim settings as three keyframe animations for start, end and offset. Each is
 * created from the trim path model, handed to the owning layer and observed by this object.
 * Whenever any of the three changes, onValueChanged relays the event to every listener added
 * through addListener, in the order they were added. Consumers read the current animations through
 * the getters, along with the hidden flag and trim type captured once at construction. It draws
 * nothing itself and ignores the surrounding contents.
 */
package animation.content;

import java.util.ArrayList;
import java.util.List;

import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.content.ShapeTrimPath;

public class TrimPathContent implements Content, BaseKeyframeAnimation.AnimationListener {

    private final String name;
    private final BaseKeyframeAnimation start;
    private final BaseKeyframeAnimation end;
    private final BaseKeyframeAnimation offset;
    private final boolean hidden;
    private final ShapeTrimPath.Type type;
    /**
     * Listeners added here receive the relayed changes; duplicates are not filtered, so a listener
     * added twice is told twice.
     */
    private final List<BaseKeyframeAnimation.AnimationListener> listeners = new ArrayList<>();

    public TrimPathContent(BaseLayer layer, ShapeTrimPath trimPath) {
        this.name = trimPath.getName();
        this.hidden = trimPath.isHidden();
        this.type = trimPath.getType();
        this.start = trimPath.getStart().createAnimation();
        this.end = trimPath.getEnd().createAnimation();
        this.offset = trimPath.getOffset().createAnimation();

        layer.addAnimation(this.start);
        layer.addAnimation(this.end);
        layer.addAnimation(this.offset);

        this.start.addUpdateListener(this);
        this.end.addUpdateListener(this);
        this.offset.addUpdateListener(this);
    }

    @Override
    public void onValueChanged() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onValueChanged();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setContents(List contentsBefore, List contentsAfter) {
    }

    void addListener(BaseKeyframeAnimation.AnimationListener listener) {
        listeners.add(listener);
    }

    public BaseKeyframeAnimation getEnd() {
        return end;
    }

    public BaseKeyframeAnimation getOffset() {
        return offset;
    }

    public BaseKeyframeAnimation getStart() {
        return start;
    }

    public boolean isHidden() {
        return hidden;
    }

    ShapeTrimPath.Type getType() {
        return type;
    }
}
