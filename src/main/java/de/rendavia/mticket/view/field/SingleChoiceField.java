/*
 * A choice field whose options are the element's product ids, named from the product cache. The
 * value is the chosen id as text, read back from either a bare id or the written object.
 */
package de.rendavia.mticket.view.field;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.productcache.ProductDao;
import de.rendavia.mticket.view.FieldItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the sub products the element offers (params "product_ids"), written as
 * {"product_id": "42"}.
 */
public class SingleChoiceField extends ChoiceField {

    public SingleChoiceField(FieldItemView item) {
        super(item);
    }

    @Override
    protected List<String[]> getOptions() {
        List<String[]> options = new ArrayList<>();
        for (Integer id : getElement().getProductIds()) {
            Product product = ProductDao.findProduct(getContext(), id);
            // An id missing from the cache is shown by the id itself, so there is still one option
            // per id, in the element's order.
            options.add(new String[]{String.valueOf(id), product == null ? String.valueOf(id) : product.getTicketName()});
        }
        return options;
    }

    @Override
    public void setValueFromJson(String value) {
        if (value != null && value.startsWith("{")) {
            // A value starting with "{" is the object writeToJson produces; for example
            // {"product_id":"42"} is read as "42". Anything else is taken as the id itself.
            value = new JsonParser().parse(value).getAsJsonObject().get("product_id").getAsString();
        }
        setValue(value);
    }

    @Override
    public void writeToJson(JsonObject target, boolean all, boolean favourite) {
        if (hasValue(false)) {
            JsonObject product = new JsonObject();
            product.addProperty("product_id", getValue());
            putValue(target, product);
        }
    }
}
