/*
 * Keeps an in-memory list of Incar objects that mirrors the document's incars ID array. The list
 * is filled from the stored array when the document already exists, or when the first change event
 * arrives for a new one. A change event from a document whose deviceUuid differs from the
 * session's ends the session. save writes nothing until the document has a revision, and it
 * restages the ID array only when the array no longer matches the list.
 */
package com.norrarix.foboultra.models;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.norrarix.foboultra.ble.Session;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class Fleet extends DataModel {
    private boolean saveDeferred = false;
    private List<Incar> incars = new ArrayList<>();

    public Fleet(String docId) {
        super(docId);
        // Skipped for a new document; changed loads the list once its first revision arrives.
        if (!isNewDocument && this.document.getProperty("incars") != null) {
            ArrayList<String> incarList = (ArrayList<String>) this.document.getProperty("incars");
            for (String incarId : incarList) {
                addIncar(incarId);
            }
        }
    }

    @Override
    public void changed(Document.ChangeEvent event) {
        // A missing deviceUuid also fails this test, because equals(null) is false, so that change
        // logs out as well.
        if (!Session.getDeviceUuid().equals(event.getSource().getProperty("deviceUuid"))) {
            Session.logout();
            return;
        }

        // Only the first event after a new document is constructed loads incars.
        if (!this.isNewDocument) {
            return;
        }

        this.isNewDocument = false;
        if (this.document.getProperty("incars") != null) {
            ArrayList<String> incarList = (ArrayList<String>) this.document.getProperty("incars");
            for (String incarId : incarList) {
                addIncar(incarId);
            }
        }
    }

    @Override
    public void save() throws CouchbaseLiteException, FileNotFoundException {
        // A document without a revision is not written; the request is only recorded in
        // saveDeferred.
        if (isNewDocument) {
            saveDeferred = true;
            return;
        }

        saveDeferred = false;
        // The comparison ignores order, so a reordered list does not cause the incars property to
        // be restaged.
        if (!incarsSynced()) {
            ArrayList<String> incarIds = new ArrayList<>();
            for (Incar incar : incars) {
                incarIds.add(incar.getId());
            }

            setProperty("incars", incarIds);
        }

        super.save();
    }

    public Incar addIncar(String docId) {
        if (docId == null || docId.length() == 0) {
            return null;
        }
        if (!hasIncar(docId)) {
            // Incar.open returns the shared cached instance for this ID.
            incars.add(Incar.open(docId));
        }
        return getIncar(docId);
    }


    public Incar getIncar(String docId) {
        for (Incar incar : incars) {
            if (incar.document != null && incar.document.getId() != null) {
                if (docId.equals(incar.document.getId())) {
                    return incar;
                }
            }
        }
        // Opening caches the Incar even when it is not added here. It joins the list only when its
        // owner equals the session email, and addIncar then finds it in the loop above.
        Incar incar = Incar.open(docId);
        if (incar.getProperty("owner") != null
                && incar.getProperty("owner").equals(Session.getEmail())) {
            return addIncar(docId);
        }
        return null;
    }


    public List<Incar> getIncars() {
        return incars;
    }

    public boolean hasIncar(String docId) {
        for (Incar incar : incars) {
            if (incar.document != null && incar.document.getId().equals(docId)) {
                return true;
            }
        }
        return false;
    }

    private boolean incarsSynced() {
        List<String> incarIds = (List<String>) getProperty("incars");
        if ( incarIds == null) {
            incarIds = new ArrayList<>();
        }

        // Example: stored [a, b] with the list holding b and a passes both checks; stored [a] with
        // a list of a and c fails on size.
        if (incarIds.size() != getIncars().size()) {
            return false;
        }

        for (Incar incar : getIncars()) {
            if (incar.getId() == null || !incarIds.contains(incar.getId())) {
                return false;
            }
        }

        return true;
    }

    public void removeIncar(Incar incar) {
        // Changes only the list; the next save sees the mismatch in incarsSynced and writes the
        // shorter ID array.
        incars.remove(incar);
    }
}
