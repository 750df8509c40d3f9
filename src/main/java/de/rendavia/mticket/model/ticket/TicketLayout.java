/*
 * Describes how a ticket is rendered: header, named images, styles, pages, logo width and an
 * optional security animation element. setupHeader replaces the header content with a plain colour
 * block and then lets the security animation element apply itself to the layout. Equality and
 * hashing cover the header, images, pages and styles only.
 */
package de.rendavia.mticket.model.ticket;

import java.util.HashMap;
import java.util.List;

public class TicketLayout {
    private static final String TAG = TicketLayout.class.getSimpleName();
    private HeaderStyle header;
    private HashMap<String, String> images = new HashMap<>();
    private String logo_width;
    private List<String> pages;
    private TicketElement security_animation;
    private HashMap<String, String> styles = new HashMap<>();
    private String type = "eos";

    /**
     * Returns false and leaves the layout untouched when there is no security animation. Otherwise
     * it ensures a header exists and gives it new content with title, subtitle, logo and image
     * cleared and only a fixed colour block set. applyTo runs last, so it works on the layout with
     * this reset header already in place.
     */
    public final boolean setupHeader() {
        if (this.security_animation == null) {
            return false;
        }
        if (this.header == null) {
            this.header = new HeaderStyle();
        }
        HeaderContent content = new HeaderContent();
        this.header.setContent(content);
        ColorBlockElement colorBlockElement = new ColorBlockElement();
        colorBlockElement.setColor("#80808080");
        content.setTitle(null);
        content.setSubtitle(null);
        content.setLogo(null);
        content.setImage(null);
        content.setColorBlock(colorBlockElement);
        this.security_animation.applyTo(this);
        return true;
    }

    public final String getType() {
        return this.type;
    }

    public final HeaderStyle getHeader() {
        return this.header;
    }

    public final void setHeader(HeaderStyle header) {
        this.header = header;
    }

    public final HashMap<String, String> getImages() {
        return this.images;
    }

    public final void setImages(HashMap<String, String> images) {
        this.images = images;
    }

    public final String getStyle(String key) {
        // A missing key or a null styles map gives an empty string, so callers can use the result
        // without a null check.
        return this.styles != null && this.styles.containsKey(key) ? this.styles.get(key) : "";
    }

    public final void setStyles(HashMap<String, String> styles) {
        this.styles = styles;
    }

    public final List<String> getPages() {
        return this.pages;
    }

    public final void setPages(List<String> pages) {
        this.pages = pages;
    }

    public final String getBackgroundImage() {
        // Reads the entry stored under the "background" key; it is null when that entry or the
        // whole map is absent.
        if (this.images != null) {
            return this.images.get("background");
        }
        return null;
    }

    public final String getLogoWidth() {
        return this.logo_width;
    }

    @Override
    public int hashCode() {
        int stylesHash = 0;
        int withHeader = ((this.header == null ? 0 : this.header.hashCode()) + 31) * 31;
        int withImages = ((this.images == null ? 0 : this.images.hashCode()) + withHeader) * 31;
        int withPages = ((this.pages == null ? 0 : this.pages.hashCode()) + withImages) * 31;
        if (this.styles != null) {
            stylesHash = this.styles.hashCode();
        }
        return withPages + stylesHash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TicketLayout other = (TicketLayout) obj;
        if (this.header == null) {
            if (other.header != null) {
                return false;
            }
        } else if (!this.header.equals(other.header)) {
            return false;
        }
        if (this.images == null) {
            if (other.images != null) {
                return false;
            }
        } else if (!this.images.equals(other.images)) {
            return false;
        }
        if (this.pages == null) {
            if (other.pages != null) {
                return false;
            }
        } else if (!this.pages.equals(other.pages)) {
            return false;
        }
        if (this.styles == null) {
            if (other.styles != null) {
                return false;
            }
            return true;
        } else if (!this.styles.equals(other.styles)) {
            return false;
        } else {
            return true;
        }
    }
}
