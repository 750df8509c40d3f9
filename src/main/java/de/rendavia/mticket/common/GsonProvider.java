package de.rendavia.mticket.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.json.adapters.DateDeserializer;
import de.rendavia.mticket.json.adapters.DateSerializer;
import de.rendavia.mticket.json.adapters.IntegerSerializer;
import de.rendavia.mticket.json.adapters.ModelObjectDeserializer;
import de.rendavia.mticket.json.adapters.ModelTypeDeserializer;
import de.rendavia.mticket.json.adapters.TicketComponentDeserializer;
import de.rendavia.mticket.model.FieldData;
import de.rendavia.mticket.model.option.ProductOption;
import de.rendavia.mticket.model.ticket.TicketElement;

import java.util.Date;

/**
 * The shared Gson of the library: field names as written in the models, with the json adapters
 * for dates, ticket elements, product options and free-form field data.
 */
public final class GsonProvider {

    private static Gson gson;

    private GsonProvider() {
    }

    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateDeserializer())
                    .registerTypeAdapter(Date.class, new DateSerializer())
                    .registerTypeAdapter(Integer.class, new IntegerSerializer())
                    .registerTypeAdapter(TicketElement.class, new TicketComponentDeserializer())
                    .registerTypeAdapter(ProductOption.class, new ModelTypeDeserializer())
                    .registerTypeAdapter(FieldData.class, new ModelObjectDeserializer())
                    .create();
        }
        return gson;
    }

    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    public static boolean isEmpty(JsonObject object) {
        return object == null || object.size() == 0;
    }
}
