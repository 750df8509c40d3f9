/*
 * Checks a profile image's height, width or byte count against a minimum or maximum read from a
 * JSON rule. The type string is packed into bits: 0x4 or 0x8 for min or max, and the low two bits
 * for the measure.
 */
package de.rendavia.mticket.view.validation;

import com.google.gson.JsonObject;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.ProfileImageField;

public class ImageDimensionRule extends ValidationRule {
	private static final String TAG = ImageDimensionRule.class.getSimpleName();

	/**
	 * Lets callers test a type before construction, which throws on the same input.
	 */
	public static boolean isValidType(final String type) {
		return (parseSpec(type) != -1);
	}

	private final ProfileImageField image;

	private final int spec;
	private final int threshold;

	public ImageDimensionRule(ProfileImageField image, final String type, final JsonObject rule) {
		// The threshold comes from the JSON key equal to the type, for example {"max_size":
		// 500000} for type "max_size".
		super(type, image, rule.get("message").getAsString());
		this.image = image;

		int spec = parseSpec(type);
		if (spec == -1) {
			throw new IllegalArgumentException("type == " + type);
		}
		this.spec = spec;

		threshold = rule.get(type).getAsInt();
	}

	private static int parseSpec(final String type) {
		int spec = 0;
		// Examples: "min_width" gives 0x4 | 0x2 = 0x6, and "max_size" gives 0x8 | 0x3 = 0xB.
		// Anything without a known prefix and suffix returns -1.
		if (type.startsWith("min_")) {
			spec |= 0x4;
		} else if (type.startsWith("max_")) {
			spec |= 0x8;
		} else {
			return -1;
		}

		if (type.endsWith("_width")) {
			spec |= 0x2;
		} else if (type.endsWith("_height")) {
			spec |= 0x1;
		} else if (type.endsWith("_size")) {
			spec |= 0x3;
		} else {
			return -1;
		}

		return spec;
	}

	@Override
	public final boolean validate(FieldView view, boolean server) {
		// Without an image the rule passes, leaving absence to other rules.
		if (!image.hasImage()) {
			return true;
		}

		int actual;
		switch (spec & 0x3) {
		case 0x1:
			actual = image.getBitmap().getHeight();
			break;
		case 0x2:
			actual = image.getBitmap().getWidth();
			break;
		case 0x3:
			// Size means the length of the image bytes, not a pixel count.
			actual = image.getImageBytes().length;
			break;
		default:
			throw new IllegalStateException("spec == 0x" + Integer.toHexString(spec));
		}

		switch (spec & 0xc) {
		case 0x4:
			// Both bounds are inclusive.
			return (actual >= threshold);
		case 0x8:
			return (actual <= threshold);
		default:
			throw new IllegalStateException("spec == 0x" + Integer.toHexString(spec));
		}
	}
}
