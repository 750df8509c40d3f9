/*
 * A text element of a ticket, holding the text and its look: color, size, italic, bold and
 * alignment. Value equality and hashing cover those fields plus the type string, and toString
 * extends the parent's description with them.
 */
package de.rendavia.mticket.model.ticket;

public class TicketTextElement extends TicketElement {

	/**
	 * Displayed text.
	 */
	private String text;

	/**
	 * Hex color string.
	 */
	private String color                        = "#FFFFFF";
	/**
	 * Text size.
	 */
	private int size                            = 18;
	/**
	 * Only enableItalic changes this, and only to true; once an element is italic it has no call
	 * to clear the flag again.
	 */
	private boolean italic                      = false;
	private boolean bold                        = false;

	/**
	 * Text alignment, "left" by default.
	 */
	private String alignment                    = "left";

	/**
	 * Type of ticket element.
	 */
	protected String type                       = "text";

	public TicketTextElement() {
	}

	/**
	 * Copies the six display fields from the template; type is not copied, so the new object keeps
	 * its own initializer value "text".
	 */
	public TicketTextElement(TicketTextElement template) {
		this.text = template.text;
		this.color = template.color;
		this.size = template.size;
		this.italic = template.italic;
		this.bold = template.bold;
		this.alignment = template.alignment;
	}

	@Override
	public String getType() {
		return this.type;
	}

	public final String getText() {
		return this.text;
	}

	public final void setText(final String text) {
		this.text = text;
	}

	public final String getColor() {
		return this.color;
	}

	public final void setColor(final String color) {
		this.color = color;
	}

	public final int getSize() {
		return this.size;
	}

	public final void setSize(final int size) {
		this.size = size;
	}

	public final boolean isItalic() {
		return this.italic;
	}

	public final void enableItalic() {
		this.italic = true;
	}

	public final boolean isBold() {
		return this.bold;
	}

	public final void setBold(final boolean bold) {
		this.bold = bold;
	}

	public final String getAlignment() {
		return this.alignment;
	}

	@Override
	public String toString() {
		// Starts from the parent's text and appends each field in declaration order, so the output
		// reads like "<parent> text: Hi color: #FFFFFF size: 18 ...".
		String output = super.toString();
		output += " text: " + this.text;
		output += " color: " + this.color;
		output += " size: " + this.size;
		output += " italic: " + this.italic;
		output += " bold: " + this.bold;
		output += " align: " + this.alignment;
		return output;
	}

	@Override
	public int hashCode() {
		// Folds each field into a running total with multiplier 31, using 0 for null strings and
		// 1231 or 1237 for true or false. It uses the same fields as equals, so equal objects hash
		// alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.alignment == null) ? 0 : this.alignment.hashCode());
		result = prime * result + (this.bold ? 1231 : 1237);
		result = prime * result + ((this.color == null) ? 0 : this.color.hashCode());
		result = prime * result + (this.italic ? 1231 : 1237);
		result = prime * result + this.size;
		result = prime * result + ((this.text == null) ? 0 : this.text.hashCode());
		result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes means a subclass instance never equals a TicketTextElement, even
		// with identical fields, which keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		TicketTextElement other = (TicketTextElement) obj;
		// The comparisons cover only the fields declared here; state inherited from TicketElement
		// takes no part in equality.
		if (this.alignment == null) {
			if (other.alignment != null) {
				return false;
			}
		} else if (!this.alignment.equals(other.alignment)) {
			return false;
		}
		if (this.bold != other.bold) {
			return false;
		}
		if (this.color == null) {
			if (other.color != null) {
				return false;
			}
		} else if (!this.color.equals(other.color)) {
			return false;
		}
		if (this.italic != other.italic) {
			return false;
		}
		if (this.size != other.size) {
			return false;
		}
		if (this.text == null) {
			if (other.text != null) {
				return false;
			}
		} else if (!this.text.equals(other.text)) {
			return false;
		}
		if (this.type == null) {
			if (other.type != null) {
				return false;
			}
		} else if (!this.type.equals(other.type)) {
			return false;
		}
		return true;
	}
}
