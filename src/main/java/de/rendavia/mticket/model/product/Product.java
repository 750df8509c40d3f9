/*
 * Holds the catalogue data of one sellable ticket product: its names, descriptions, provider
 * fields, sale window, category path, layout blocks, price, flags and string params. The Parcel
 * constructor must read values in exactly the order writeToParcel writes them, so any field added
 * to one needs the same position in the other. Layout blocks get this product's id stamped onto
 * them lazily, on the first getLayoutBlocks call after they are set. The element lookups
 * (getAllElements, getValidationDateJson, getZonesElement) all go through that getter, so they
 * also trigger the stamping.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.BaseModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Product extends BaseModel implements Parcelable {

    private static final transient SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

    private String master_type;
    /**
     * Starts at -1 until an id is assigned. The value is stamped onto every layout block, but only
     * when the blocks are first bound.
     */
    private int product_id = -1;
    private String ticket_name;
    private String ticket_matching_name;
    private String ticket_description;
    private String ticket_description_detailed;
    private String vu_name;
    private String vu_role;
    private int sort_order;
    private boolean visible;
    private Date sale_date_from;
    private Date sale_date_to;
    private List<ProductCategory> categories_path;
    private List<CartLine> layout_blocks;
    private boolean anonymous;
	private String currency;
	private BigDecimal starting_price;
	private boolean is_unsaleable;
    private String instantly_validity_hint;
    private boolean purchasable_via_timetable;
    /**
     * Defaults to 0 when no value is assigned. Parcelling does not carry this field, so a
     * parcelled copy also holds 0.
     */
    private int semester_type = 0;
    private boolean top_seller;
    private int top_seller_sort_order;
    private String top_seller_category_name;
    private boolean visible_in_productlist;
    private boolean purchase_only_with_product_voucher;
    private boolean storable_as_favorite;
    private boolean needs_authentication;
    /**
     * Starts as an empty map, so getParams does not return null on a new instance. The Parcel
     * constructor replaces it with whatever map was parcelled.
     */
    private HashMap<String, String> params = new HashMap<>();

    /**
     * Records whether layout_blocks already carry product_id. Only setLayoutBlocks resets it.
     * Being transient, Gson skips it by default, so an instance built by Gson starts with false.
     */
    private transient boolean blocksBound = false;
    private transient int paramCount = 0;

    public Product() {
    }

    /**
     * Reads values in the same order writeToParcel writes them. Fields that writeToParcel does not
     * write keep their Java defaults here, for example currency stays null and semester_type stays
     * 0.
     */
    protected Product(Parcel in) {
        this.master_type = in.readString();
        this.product_id = in.readInt();
        this.ticket_name = in.readString();
        this.ticket_matching_name = in.readString();
        this.ticket_description = in.readString();
        this.ticket_description_detailed = in.readString();
        this.vu_name = in.readString();
        this.vu_role = in.readString();
        this.sort_order = in.readInt();
        // A byte of 1 was written for true; any non-zero byte is read back as true.
        this.visible = in.readByte() != 0;
        long tmpSale_date_from = in.readLong();
        // -1 marks a null date. A Date lying exactly 1 ms before the epoch would also come back as
        // null.
        this.sale_date_from = tmpSale_date_from == -1 ? null : new Date(tmpSale_date_from);
        long tmpSale_date_to = in.readLong();
        this.sale_date_to = tmpSale_date_to == -1 ? null : new Date(tmpSale_date_to);
        // The category path and the layout blocks are read with their own element class loaders,
        // so their Parcelable types can be resolved.
        this.categories_path = ParcelUtils.readList(in, ProductCategory.class.getClassLoader());
        this.layout_blocks = ParcelUtils.readList(in, CartLine.class.getClassLoader());
        this.params = in.readHashMap(HashMap.class.getClassLoader());
        this.anonymous = in.readByte() != 0;
    }

	@Override
	public String toString() {
		// Lists the scalar fields together with the transient binding state and counter. The
		// category path, layout blocks, params, currency and starting price are left out.
		return "BaseProduct{" +
				"anonymous=" + anonymous +
				", sale_date_to=" + sale_date_to +
				", sale_date_from=" + sale_date_from +
				", visible=" + visible +
				", vu_name='" + vu_name + '\'' +
				", vu_role='" + vu_role + '\'' +
				", sort_order=" + sort_order +
				", ticket_description_detailed='" + ticket_description_detailed + '\'' +
				", ticket_description='" + ticket_description + '\'' +
				", ticket_matching_name='" + ticket_matching_name + '\'' +
				", ticket_name='" + ticket_name + '\'' +
				", product_id=" + product_id +
				", master_type='" + master_type + '\'' +
				", semester_type=" + semester_type +
				", top_seller=" + top_seller +
				", top_seller_category_name='" + top_seller_category_name + '\'' +
				", top_seller_sort_order=" + top_seller_sort_order +
                ", is_unsaleable=" + is_unsaleable +
                ", instantly_validity_hint='" + instantly_validity_hint + '\'' +
                ", purchasable_via_timetable=" + purchasable_via_timetable +
                ", visible_in_productlist=" + visible_in_productlist +
                ", purchase_only_with_product_voucher=" + purchase_only_with_product_voucher +
                ", storable_as_favorite=" + storable_as_favorite +
                ", needs_authentication=" + needs_authentication +
                ", mtBlocksBound=" + blocksBound +
				", mtParamCount=" + paramCount +
				'}';
	}

	public final String getMasterType() {
        return this.master_type;
    }

    public final int getProductId() {
        return this.product_id;
    }

    public final void setProductId(final int id) {
        this.product_id = id;
    }

    public final String getTicketName() {
        return this.ticket_name;
    }

    public final void setTicketName(final String name) {
        this.ticket_name = name;
    }

    public final String getTicketMatchingName() {
        return this.ticket_matching_name;
    }

    public final void setTicketMatchingName(final String matching_name) {
        this.ticket_matching_name = matching_name;
    }

    /**
     * True only for a non-null description that holds at least one printable, non-whitespace
     * character. For example, "  " gives false and " A" gives true.
     */
    public final boolean hasGraphicTicketDescription() {
        return (this.ticket_description != null && TextUtils.isGraphic(this.ticket_description));
    }

    public final String getTicketDescription() {
        return this.ticket_description;
    }

    public final void setTicketDescription(final String description) {
        this.ticket_description = description;
    }

    public final String getTicketDescriptionDetailed() {
        return this.ticket_description_detailed;
    }

    public final void setTicketDescriptionDetailed(final String detailed_description) {
        this.ticket_description_detailed = detailed_description;
    }

    public final String getVuName() {
        return this.vu_name;
    }

    public final void setVuName(final String name) {
        this.vu_name = name;
    }

    public final String getVuRole() {
        return this.vu_role;
    }

    public final void setVuRole(final String role) {
        this.vu_role = role;
    }

    public final int getSortOrder() {
        return this.sort_order;
    }

    public final void setSortOrder(final int sort_order) {
        this.sort_order = sort_order;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Sets the product to be visible or invisible.
     *
     * @param visible If true it is visible.
     */
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public final Date getSaleDateFrom() {
        return this.sale_date_from;
    }

    public final void setSaleDateFrom(final Date sale_date_from) {
        this.sale_date_from = sale_date_from;
    }

    public final Date getSaleDateTo() {
        return this.sale_date_to;
    }

    public final void setSaleDateTo(final Date sale_date_to) {
        this.sale_date_to = sale_date_to;
    }

    public final List<ProductCategory> getCategoriesPath() {
        return this.categories_path;
    }

    /**
     * Sets the category path explicitly
     *
     * @param cats New path to set
     */
    public final void setCategoriesPath(final List<ProductCategory> cats) {
        this.categories_path = cats;
    }

    /**
     * On the first call after the blocks are set, writes product_id into each block, then returns
     * the stored list itself rather than a copy. The loop expects layout_blocks to be non-null. If
     * product_id changes after binding, the blocks keep the old id until setLayoutBlocks resets
     * the flag.
     */
    public final List<CartLine> getLayoutBlocks() {
        if (!this.blocksBound) {
            this.blocksBound = true;
            for (CartLine b : this.layout_blocks) {
                b.setProductId(this.product_id);
            }
        }
        return this.layout_blocks;
    }

    public final void setLayoutBlocks(final List<CartLine> blocks) {
        // Clearing the flag makes the next getLayoutBlocks stamp the new blocks with product_id.
        this.blocksBound = false;
        this.layout_blocks = blocks;
    }

    public final HashMap<String, String> getParams() {
        // Returns the live map, so callers' changes alter this product's params.
        return this.params;
    }

    /**
     * @return Is the product possibly used anonymous
     */
    public final boolean isAnonymous() {
        return this.anonymous;
    }

    /**
     * Sets the product to be possibly used anonymous or not
     */
    public final void setAnonymous(final boolean anonymous) {
        this.anonymous = anonymous;
    }

    public final boolean isUnsaleable() {
        return this.is_unsaleable;
    }

    public final void setUnsaleable(final boolean is_unsaleable) {
        this.is_unsaleable = is_unsaleable;
    }

    /**
     * Same check as hasGraphicTicketDescription: null, empty or whitespace-only hints give false.
     */
    public final boolean hasInstantlyValidityHint() {
        return (this.instantly_validity_hint != null && TextUtils.isGraphic(this.instantly_validity_hint));
    }

    public final String getInstantlyValidityHint() {
        return this.instantly_validity_hint;
    }

    public final void setInstantlyValidityHint(final String instantly_validity_hint) {
        this.instantly_validity_hint = instantly_validity_hint;
    }

    public final boolean isPurchasableViaTimetable() {
        return this.purchasable_via_timetable;
    }

    public final void setPurchasableViaTimetable(final boolean purchasable_via_timetable) {
        this.purchasable_via_timetable = purchasable_via_timetable;
    }

    public final boolean isVisibleInProductlist() {
        return this.visible_in_productlist;
    }

    public final void setVisibleInProductlist(final boolean visible_in_productlist) {
        this.visible_in_productlist = visible_in_productlist;
    }

    public final boolean isPurchaseOnlyWithProductVoucher() {
        return this.purchase_only_with_product_voucher;
    }

    public final void setPurchaseOnlyWithProductVoucher(final boolean purchase_only_with_product_voucher) {
        this.purchase_only_with_product_voucher = purchase_only_with_product_voucher;
    }

    public final boolean isStorableAsFavorite() {
        return this.storable_as_favorite;
    }

    public final void setStorableAsFavorite(final boolean storable_as_favorite) {
        this.storable_as_favorite = storable_as_favorite;
    }

    public final boolean isNeedsAuthentication() {
        return this.needs_authentication;
    }

    public final void setNeedsAuthentication(final boolean needs_authentication) {
        this.needs_authentication = needs_authentication;
    }

    public final int getSemesterType() {
        return this.semester_type;
    }

    public final void setSemesterType(final int semester_type) {
        this.semester_type = semester_type;
    }

    public final boolean isTopSeller() {
        return this.top_seller;
    }

    public final void setTopSeller(final boolean top_seller) {
        this.top_seller = top_seller;
    }

    public final int getTopSellerSortOrder() {
        return this.top_seller_sort_order;
    }

    public final void setTopSellerSortOrder(final int top_seller_sort_order) {
        this.top_seller_sort_order = top_seller_sort_order;
    }

    public final String getTopSellerCategoryName() {
        return this.top_seller_category_name;
    }

    public final void setTopSellerCategoryName(final String top_seller_category_name) {
        this.top_seller_category_name = top_seller_category_name;
    }

    /**
     * @return Price with BigDecimal precision as string, or null
     */
    public final String getStartingPrice() {
        // BigDecimal.toString keeps the scale of the parsed text, so "12.50" set here is returned
        // as "12.50", not "12.5".
        return this.starting_price == null ? null : this.starting_price.toString();
    }

    public final void setStartingPrice(final String starting_price) {
        // The text is parsed as a BigDecimal. Text that is not a number, such as "abc", throws
        // NumberFormatException, and the previous price is left unchanged.
        this.starting_price = starting_price == null ? null : new BigDecimal(starting_price);
    }

    public final String getCurrency() {
        return this.currency;
    }

    public final void setCurrency(final String currency) {
        this.currency = currency;
    }

    /**
     * Returns all BlockElements stored in all blocks bound to this product.
     *
     * @return All elements as a list
     */
    public final List<BlockElement> getAllElements() {
        // Flattens the elements of all blocks, in block order, into a new list. Going through
        // getLayoutBlocks makes sure the blocks are bound to this product first.
        final ArrayList<BlockElement> elemList = new ArrayList<>();
        for (final CartLine b : this.getLayoutBlocks()) {
            final List<BlockElement> elems = b.getElements();
            if (elems.size() > 0) elemList.addAll(elems);
        }
        return elemList;
    }

    /**
     * Returns the {@link JsonObject} of the first "validation_date" element found in the blocks.
     *
     * @return JsonObject containing "validation_date" information or null
     */
    public final JsonObject getValidationDateJson() {
        for (final CartLine b : this.getLayoutBlocks()) {
            for (final BlockElement el : b.getElements()) {
                // Returns the first match in block order, then in element order. Calls getType()
                // on the element directly, so each element's type is expected to be non-null here.
                if (el.getType().equals("validation_date")) {
                    return el.getJson();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first {@link BlockElement} with the type "zones".
     *
     * @return found element or null
     */
    public final BlockElement getZonesElement() {
        for (final CartLine b : this.getLayoutBlocks()) {
            for (final BlockElement el : b.getElements()) {
                // Putting the literal first lets an element with a null type simply not match.
                if ("zones".equals(el.getType())) {
                    return el;
                }
            }
        }
        return null;
    }

    /**
     * Returns the {@link JsonObject} of the first "zones" element.
     *
     * @return JsonObject containing "zones" information or null
     * @see #getZonesElement()
     */
    public final JsonObject getZonesJson() {
        final BlockElement el = this.getZonesElement();
        return el != null ? el.getJson() : null;
    }

    /**
     * @return Null if the path is empty/null, last path element else
     */
    public final ProductCategory getLastCategory() {
        // For a path [A, B, C] this returns C. An empty path or a null path both give null.
        return (this.categories_path == null || this.categories_path.isEmpty()) ? null : this.categories_path.get(this.categories_path.size() - 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract that the Parcel constructor reads back.
        dest.writeString(this.master_type);
        dest.writeInt(this.product_id);
        dest.writeString(this.ticket_name);
        dest.writeString(this.ticket_matching_name);
        dest.writeString(this.ticket_description);
        dest.writeString(this.ticket_description_detailed);
        dest.writeString(this.vu_name);
        dest.writeString(this.vu_role);
        dest.writeInt(this.sort_order);
        dest.writeByte((byte) (this.visible ? 1 : 0));
        // Null dates are written as -1 so they can be read as a long and turned back into null.
        dest.writeLong(this.sale_date_from != null ? this.sale_date_from.getTime() : -1);
        dest.writeLong(this.sale_date_to != null ? this.sale_date_to.getTime() : -1);
        ParcelUtils.writeList(dest, this.categories_path, flags);
        ParcelUtils.writeList(dest, this.layout_blocks, flags);
        dest.writeMap(this.params);
        dest.writeByte((byte) (this.anonymous ? 1 : 0));
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel. It delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
