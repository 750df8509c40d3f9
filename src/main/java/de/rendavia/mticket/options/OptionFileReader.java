/*
 * Loads an option structure from a raw resource holding JSON. It looks up the primary resource
 * name, and falls back to a second name if the first has no id. It then reads the whole text and
 * parses it with Gson. Items typed as BaseOptionItem are built by a BaseOptionItemDeserializer
 * given the context and fragment, and each group's name is then resolved against the resources.
 * Every failure path ends in an empty OptionStructure rather than null, so callers need no null
 * check.
 */
package de.rendavia.mticket.options;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.ui.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OptionFileReader {

    private static final String TAG = OptionFileReader.class.getSimpleName();
    private static final String ENCODING = "UTF-8";

    private Context mContext;
    private String mFilename;
    private String mFallbackFilename;
    private BaseOptionFragment mFragment;

    public OptionFileReader(Context context, String filename, String fallbackFilename,
            BaseOptionFragment mFragment) {
        mContext = context;
        mFilename = filename;
        mFallbackFilename = fallbackFilename;
        this.mFragment = mFragment;
    }

    /**
     * Reads the resource line by line and joins the lines with no separator, which suits JSON
     * since its line breaks are only whitespace; read errors are logged, not thrown.
     */
    private String readFile(int resid) {
        // lines read before an error are still returned
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream inputStream = mContext.getResources().openRawResource(resid);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, ENCODING);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (FileNotFoundException e) {
            LogCat.e(TAG, "ResourceId " + resid + " not found: " + e.getMessage());
        } catch (IOException e) {
            LogCat.e(TAG, "IOException: " + e.getMessage());
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the raw resource id for the primary name, or for the fallback name when the primary
     * lookup gives 0; a result of 0 means neither name was found.
     */
    private int getResourceId() {
        Resources resources = mContext.getResources();
        int resid = ResourceUtils.getIdentifier(resources, mFilename, "raw");

        if (resid == 0) {
            LogCat.e(TAG, "resource file " + mFilename + " not found");
            resid = ResourceUtils.getIdentifier(resources, mFallbackFilename, "raw");
            if (resid == 0) {
                LogCat.e(TAG, "fallback resource file " + mFallbackFilename + " found");
            } else {
                LogCat.e(TAG, "using fallback resource file " + mFallbackFilename);
            }
        }

        return resid;
    }

    /**
     * Used only for logging; an id with no entry, such as 0 when no file was found, yields the
     * placeholder name instead of throwing.
     */
    private String getResourceName(int resid) {
        String name;
        try {
            name = mContext.getResources().getResourceEntryName(resid);
        } catch (Resources.NotFoundException e) {
            name = "ResourceNotFound";
            LogCat.e(TAG, "No Resource found machting the resid " + resid + ": " + e.getMessage());
        }
        return name;
    }

    public OptionStructure getOptionStructure() {
        BaseOptionItemDeserializer baseOptionItemDeserializer =
                new BaseOptionItemDeserializer(mContext, mFragment);
        Gson gson = new GsonBuilder().registerTypeAdapter(BaseOptionItem.class,
                baseOptionItemDeserializer).create();
        OptionStructure optionStructure;

        try {
            // Without a resource id, "{}" is parsed, which gives an empty structure.
            String jsonString = "{}";
            int resid = getResourceId();
            if (resid != 0) {
                jsonString = readFile(resid);
            }

            optionStructure = gson.fromJson(jsonString, OptionStructure.class);
            // Gson returns null for empty input, e.g. when readFile failed and returned "", so an
            // empty structure is put in its place.
            if (optionStructure == null) {
                optionStructure = new OptionStructure();
            }

            if (optionStructure != null) {
                String name = getResourceName(resid);
                LogCat.d(TAG, "Read option structure from \"" + name + "\" VU: " +
                        optionStructure.getVU() + " INSTANCE: " + optionStructure.getInstance() +
                        " LANG: " + optionStructure.getLanguage() + " finished");
            }

            // Null groups from the JSON array are skipped; the rest replace their raw name with
            // text looked up in the resources.
            for (OptionGroup optionGroup : optionStructure.getOptionGroups()) {
                if (optionGroup != null) {
                    optionGroup.resolveName(mContext.getResources());
                }
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON is logged and replaced by an empty structure, so the caller gets no
            // options instead of an exception.
            LogCat.e(TAG, "JsonSyntaxException while reading file " + mFilename + ": " +
                    e.getMessage());
            optionStructure = new OptionStructure();
        }

        return optionStructure;
    }
}
