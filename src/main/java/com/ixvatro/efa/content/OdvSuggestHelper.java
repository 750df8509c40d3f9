package com.ixvatro.efa.content;

import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.sf.StopFinderRequest;

import java.util.ArrayList;

/**
 * Suggests places for a typed text from the journey planner's stop finder and, while a contact
 * manager is set (MdvFragment.useContactCheck, from the setting UseContacts.Enabled), after them
 * the contacts' addresses for the text; a newer text drops the answer to an older one.
 */
public class OdvSuggestHelper implements IHttpListener
{
    /** Hears the suggestions, on the request's thread. */
    public interface OdvSuggestListener
    {
        void onOdvsSuggested(ArrayList<Odv> odvs);

        void onOdvSuggestFailed();
    }

    protected ContactManager contactManager;
    private final OdvSuggestListener listener;
    private StopFinderRequest running;
    private String runningText;

    public OdvSuggestHelper(OdvSuggestListener listener)
    {
        this.listener = listener;
    }

    public void setContactManager(ContactManager contactManager)
    {
        this.contactManager = contactManager;
    }

    public synchronized void suggest(String text)
    {
        if (running != null)
        {
            running.abort();
        }
        running = new StopFinderRequest(text, this);
        runningText = text;
        running.start();
    }

    private synchronized boolean isLatest(HttpRequest request)
    {
        return request == running;
    }

    @Override
    public void onResponseReceived(HttpRequest request)
    {
        boolean latest;
        String text;
        synchronized (this)
        {
            latest = isLatest(request);
            text = runningText;
        }
        if (latest)
        {
            ArrayList<Odv> odvs = ((StopFinderRequest) request).getOdvs();
            if (contactManager != null)
            {
                odvs.addAll(contactManager.findAddresses(text));
            }
            listener.onOdvsSuggested(odvs);
        }
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        if (isLatest(request) && !request.isAborted())
        {
            listener.onOdvSuggestFailed();
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {
    }
}
