package de.rendavia.mticket.model.ticket;

/**
 * An animated image of the template (its image is an animation, e.g. frames).
 */
public class AnimatedElement extends ImageElement {

    @Override
    public String getType() {
        return "animation";
    }
}
