/*
 * Template element of type "image" that names its picture in the image field.
 */
package de.rendavia.mticket.model.ticket;

public class ImageElement extends TicketElement {

    private String image;

    @Override
    public String getType() {
        return "image";
    }

    public String getImageName() {
        return image;
    }
}
