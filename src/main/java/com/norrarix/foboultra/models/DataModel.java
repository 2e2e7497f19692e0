/*
 * Wraps one Couchbase Lite document and stages edits in memory until save writes them as a single
 * new revision. Property writes, key removals and attachments are queued in separate maps, and
 * getProperty reads a staged value ahead of the stored one. save applies the puts, then the
 * removals, then the attachments, and clears the queues only once the revision is saved. The
 * object registers itself as the document's change listener when constructed. close and purge both
 * remove that listener and null the document, after which getId returns null.
 */
package com.norrarix.foboultra.models;

import android.net.Uri;
import android.util.Log;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.ble.DatabaseHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataModel implements Document.ChangeListener {
    protected Document document;
    /**
     * True when the document had no current revision at construction; the Fleet and Incar
     * subclasses clear it when a change event arrives.
     */
    protected boolean isNewDocument;
    /**
     * Keys that save deletes from the next revision; setProperty takes a key back out of this
     * list.
     */
    protected List<String> removedKeys;
    /**
     * Content type for each staged attachment name, read together with pendingAttachments at save
     * time.
     */
    protected Map<String, String> attachmentTypes;
    /**
     * Attachment name mapped to a content URI, which is opened through the app's content resolver
     * only when save runs.
     */
    protected Map<String, Uri> pendingAttachments;
    /**
     * Staged values that save writes over the stored properties and that getProperty returns ahead
     * of them.
     */
    protected Map<String, Object> pendingProperties;
    @Override
    public void changed(Document.ChangeEvent event) {
        Log.i("DataClass","Changed." + this);
    }

    protected DataModel(String docId) {
        document = DatabaseHelper.getDocument(docId);
        // No current revision means nothing is stored under this ID yet.
        isNewDocument = document.getCurrentRevision() == null;
        document.addChangeListener(this);
        removedKeys = new ArrayList<>();
        pendingAttachments = new HashMap<>();
        pendingProperties = new HashMap<>();
        attachmentTypes = new HashMap<>();
    }
    /**
     * Two models are equal when both still hold documents with the same ID; a closed or purged
     * model is equal to nothing, not even itself.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DataModel)) {
            return false;
        }

        if (this.document == null) {
            return false;
        }

        DataModel data = (DataModel) o;
        if (data.document == null) {
            return false;
        }

        return this.document.getId().equals(data.document.getId());
    }
    /**
     * Lists only stored properties; staged edits do not appear.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (document == null) {
            sb.append("document is null;");
        } else if (document.getProperties() == null){
            sb.append(document.getId() + ":null;");
        } else {
            for (Map.Entry<String, Object> entry : document.getProperties().entrySet()) {
                sb.append(entry.getKey() + ":" + entry.getValue() + ";");
            }
        }
        return sb.toString();
    }
    /**
     * Removes the listener, then deletes each leaf revision: an incar or repeater revision gets a
     * new child with _deleted set and its other properties kept, and any other type is deleted
     * outright. If a Couchbase call throws, the trace is printed and the document reference stays
     * set, but the staging maps are still cleared.
     */
    public void close() {
        try {
            if (document != null) {
                document.removeChangeListener(this);
                for (SavedRevision revision : document.getLeafRevisions()) {
                    if (revision.getProperty("type") !=null && ((revision.getProperty("type").equals("incar") || revision.getProperty("type").equals("repeater")))) {
                        Map<String, Object> newProps = new HashMap<>(revision.getProperties());
                        newProps.put("_deleted", true);
                        revision.createRevision(newProps);
                    } else {
                        revision.deleteDocument();
                    }
                }
                document = null;
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        removedKeys.clear();
        pendingAttachments.clear();
        attachmentTypes.clear();
        pendingProperties.clear();
    }

    /**
     * Drops only staged property values; queued removals and attachments survive and still apply
     * on the next save.
     */
    public void discardPending() {
        pendingProperties.clear();
    }

    /**
     * A staged value wins only when it is non-null, so a staged null reads back the stored value.
     * A key queued for removal still reads its stored value until save. Needs an open document
     * whenever nothing is staged for the key.
     */
    public Object getProperty(String key) {
        if (pendingProperties.get(key) != null) {
            return pendingProperties.get(key);
        }
        else {
            return document.getProperty(key);
        }
    }

    /**
     * Reads only from the saved current revision, so a staged attachment is not visible until
     * save, and a never-saved document yields null.
     */
    public Attachment getAttachment(String name) {
        if(document.getCurrentRevision() != null) {
            return document.getCurrentRevision().getAttachment(name);
        }
        return null;
    }

    public String getId() {
        if (document == null) {
            return null;
        }

        return document.getId();
    }

    public boolean isNew() {
        return isNewDocument;
    }

    /**
     * Purges the document from the local database rather than writing a deletion revision, then
     * drops the staging, removes the listener and nulls the document.
     */
    public void purge() {
        try {
            if (document != null) {
                document.purge();
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        removedKeys.clear();
        pendingAttachments.clear();
        attachmentTypes.clear();
        pendingProperties.clear();

        if (document != null) {
            document.removeChangeListener(this);
            document = null;
        }
    }

    /**
     * Cancels any staged value for the key so that save deletes it; a later setProperty cancels
     * the removal again.
     */
    public void removeProperty(String name) {
        removedKeys.add(name);
        pendingProperties.remove(name);
    }

    /**
     * Returns without creating a revision when nothing is staged. The queues are cleared only
     * after revision.save succeeds, so a thrown exception, such as an attachment URI that cannot
     * be opened, leaves every staged edit in place for another attempt.
     */
    public void save() throws CouchbaseLiteException, FileNotFoundException {
        if (removedKeys.isEmpty() && pendingProperties.isEmpty() && pendingAttachments.isEmpty()) {
            return;
        }

        UnsavedRevision revision = document.createRevision();
        Map<String, Object> properties = revision.getProperties();

        //PENDING PROPERTIES
        if (!pendingProperties.isEmpty()) {
            properties.putAll(pendingProperties);
        }

        //REMOVED KEYS
        for (String key : removedKeys) {
            // Removals run after the puts, so a key that is both staged and removed ends up
            // absent.
            properties.remove(key);
        }

        //PENDING ATTACHMENTS
        if (!pendingAttachments.isEmpty()) {
            for (Map.Entry<String, Uri> data : pendingAttachments.entrySet()) {
                InputStream is = FoboApplication.getContext().getContentResolver().openInputStream(data.getValue());
                revision.setAttachment(data.getKey(), attachmentTypes.get(data.getKey()), is);
            }
        }

        revision.setProperties(properties);
        revision.save();

        removedKeys.clear();
        pendingAttachments.clear();
        attachmentTypes.clear();
        pendingProperties.clear();
    }

    public void setProperty(String name, Object value) {
        pendingProperties.put(name, value);
        removedKeys.remove(name);
    }

    /**
     * Staging the same name again replaces both the URI and the content type.
     */
    public void setAttachment(String name, Uri uri, String contentType) {
        pendingAttachments.put(name, uri);
        attachmentTypes.put(name, contentType);
    }

}
