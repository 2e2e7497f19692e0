// Stand-in for the Sync Gateway's database: the fobo-ultra documents in memory with their revision
// trees, a sequence per change, attachment contents by digest, the replicators' _local checkpoints,
// and which documents each user may see (its own user document, units it owns, shares or is
// hooked by, sensors of such units). A document that a user's pulls received and that the user no
// longer sees is listed to it as removed.
package standin;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class SyncDatabase {

    private static class Doc {
        final String id;
        /** Every known revision → its parent (null at the root). */
        final Map<String, String> parents = new HashMap<>();
        /** The revisions whose body is held, without _id, _rev and _revisions. */
        final Map<String, Map<String, Object>> bodies = new HashMap<>();
        String current;
        long seq;

        Doc(String id) {
            this.id = id;
        }

        Map<String, Object> body() {
            return bodies.get(current);
        }

        boolean deleted() {
            return Boolean.TRUE.equals(body().get("_deleted"));
        }
    }

    private final Map<String, Doc> docs = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, Map<String, Object>> checkpoints = new HashMap<>();
    /** User → ids of the documents its pulls were sent as visible. */
    private final Map<String, Set<String>> received = new HashMap<>();
    private long lastSeq;

    /** A new revision on top of the current one, as a write on the server makes it. */
    synchronized String put(String id, Map<String, Object> properties) {
        Doc doc = docs.get(id);
        List<String> history = new ArrayList<>();
        int generation = 1;
        if (doc != null) {
            history = revisionHistory(doc, doc.current);
            generation = generation(doc.current) + 1;
        }
        // The suffix is random, so two identical writes get different revisions; Sync Gateway
        // derives it from a digest of the content.
        String rev = generation + "-" + UUID.randomUUID().toString().replace("-", "");
        history.add(0, rev);
        addRevision(id, history, properties);
        return rev;
    }

    /** The current properties with _id and _rev, or null if the document is missing or deleted. */
    synchronized Map<String, Object> get(String id) {
        Doc doc = docs.get(id);
        if (doc == null || doc.deleted()) {
            return null;
        }
        Map<String, Object> properties = new LinkedHashMap<>(doc.body());
        properties.put("_id", id);
        properties.put("_rev", doc.current);
        return properties;
    }

    /**
     * The password is the deviceUuid in the user's own document of type user; Sync Gateway checks
     * the passwords of its own user accounts.
     */
    synchronized boolean authorized(String user, String password) {
        Doc doc = docs.get(user);
        return doc != null && !doc.deleted() && "user".equals(doc.body().get("type"))
                && password != null && password.equals(doc.body().get("deviceUuid"));
    }

    /** A revision pushed with new_edits=false: its _rev and _revisions name it and its ancestors. */
    synchronized void insert(Map<String, Object> revision) {
        List<String> history = new ArrayList<>();
        Map<?, ?> revisions = (Map<?, ?>) revision.get("_revisions");
        if (revisions != null) {
            int start = ((Number) revisions.get("start")).intValue();
            for (Object id : (List<?>) revisions.get("ids")) {
                history.add(start-- + "-" + id);
            }
        } else {
            history.add((String) revision.get("_rev"));
        }
        addRevision((String) revision.get("_id"), history, revision);
    }

    private void addRevision(String id, List<String> history, Map<String, Object> properties) {
        Doc doc = docs.computeIfAbsent(id, Doc::new);
        String rev = history.get(0);
        if (doc.bodies.containsKey(rev)) {
            return;
        }
        for (int i = 0; i < history.size(); i++) {
            doc.parents.putIfAbsent(history.get(i), i + 1 < history.size() ? history.get(i + 1) : null);
        }
        Map<String, Object> body = new LinkedHashMap<>(properties);
        body.remove("_id");
        body.remove("_rev");
        body.remove("_revisions");
        Map<?, ?> attachments = (Map<?, ?>) body.get("_attachments");
        if (attachments != null) {
            Map<String, Object> kept = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : attachments.entrySet()) {
                kept.put((String) entry.getKey(), storedAttachment(doc, history, (String) entry.getKey(), (Map<?, ?>) entry.getValue()));
            }
            body.put("_attachments", kept);
        }
        doc.bodies.put(rev, body);
        doc.current = Collections.max(leaves(doc), Comparator
                .comparing((String r) -> !Boolean.TRUE.equals(doc.bodies.get(r).get("_deleted")))
                .thenComparing(SyncDatabase::generation)
                .thenComparing(r -> r));
        doc.seq = ++lastSeq;
        // A unit's sensors follow it into (or out of) the feeds of the users it is newly shared with.
        for (Doc sensor : docs.values()) {
            if ("sensor".equals(sensor.body().get("type")) && id.equals(sensor.body().get("bda"))) {
                sensor.seq = ++lastSeq;
            }
        }
        notifyAll();
    }

    /** Data is kept by digest; a stub takes the attachment of the nearest ancestor that has it. */
    private Map<String, Object> storedAttachment(Doc doc, List<String> history, String name, Map<?, ?> attachment) {
        Map<String, Object> stored = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : attachment.entrySet()) {
            stored.put((String) entry.getKey(), entry.getValue());
        }
        Object data = stored.remove("data");
        if (data != null) {
            byte[] bytes = Base64.getDecoder().decode((String) data);
            stored.putIfAbsent("digest", digest(bytes));
            stored.putIfAbsent("length", bytes.length);
            blobs.put((String) stored.get("digest"), bytes);
        } else if (Boolean.TRUE.equals(stored.get("stub"))) {
            for (String ancestor : history.subList(1, history.size())) {
                Map<String, Object> body = doc.bodies.get(ancestor);
                Map<?, ?> old = body == null ? null : (Map<?, ?>) body.get("_attachments");
                if (old != null && old.containsKey(name)) {
                    return new LinkedHashMap<>((Map<String, Object>) old.get(name));
                }
            }
        }
        stored.remove("stub");
        stored.remove("follows");
        stored.putIfAbsent("revpos", generation(history.get(0)));
        return stored;
    }

    private static String digest(byte[] bytes) {
        try {
            return "sha1-" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> leaves(Doc doc) {
        Set<String> leaves = new HashSet<>(doc.bodies.keySet());
        leaves.removeAll(doc.parents.values());
        return leaves;
    }

    private static int generation(String rev) {
        return Integer.parseInt(rev.substring(0, rev.indexOf('-')));
    }

    /** The revision and its known ancestors, newest first. */
    private static List<String> revisionHistory(Doc doc, String rev) {
        List<String> history = new ArrayList<>();
        for (String r = rev; r != null; r = doc.parents.get(r)) {
            history.add(r);
        }
        return history;
    }

    private boolean visible(String user, Doc doc) {
        if (doc.id.equals(user)) {
            return true;
        }
        Map<String, Object> body = doc.body();
        if ("sensor".equals(body.get("type"))) {
            Doc unit = docs.get(body.get("bda"));
            if (unit == null) {
                return false;
            }
            body = unit.body();
        }
        return ("incar".equals(body.get("type")) || "repeater".equals(body.get("type")))
                && (user.equals(body.get("owner")) || listed(body.get("sharees"), user) || listed(body.get("hookBy"), user));
    }

    private static boolean listed(Object list, String user) {
        return list instanceof List && ((List<?>) list).contains(user);
    }

    private Set<String> received(String user) {
        return received.computeIfAbsent(user, u -> new HashSet<>());
    }

    /**
     * The _changes rows after since, in sequence order: visible documents with their current
     * revision (deleted ones marked), then those no longer visible as removed, unless activeOnly.
     * Waits up to waitMillis for a first row.
     */
    synchronized List<Map<String, Object>> changes(String user, long since, boolean activeOnly, long waitMillis)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMillis;
        List<Map<String, Object>> rows = new ArrayList<>();
        while (true) {
            List<Doc> changed = new ArrayList<>();
            for (Doc doc : docs.values()) {
                if (doc.seq > since) {
                    changed.add(doc);
                }
            }
            changed.sort(Comparator.comparingLong(d -> d.seq));
            for (Doc doc : changed) {
                boolean visible = visible(user, doc) || doc.deleted() && received(user).contains(doc.id);
                boolean removed = !visible && received(user).contains(doc.id);
                if (visible ? activeOnly && doc.deleted() : !removed || activeOnly) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("seq", doc.seq);
                row.put("id", doc.id);
                if (doc.deleted()) {
                    row.put("deleted", true);
                }
                if (removed) {
                    // The removed list names the user; Sync Gateway lists the channels the
                    // document left.
                    row.put("removed", Collections.singletonList(user));
                }
                row.put("changes", Collections.singletonList(Collections.singletonMap("rev", doc.current)));
                rows.add(row);
                if (visible) {
                    received(user).add(doc.id);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (!rows.isEmpty() || left <= 0) {
                return rows;
            }
            wait(left);
        }
    }

    /**
     * A revision as the replicator fetches it: body, _id, _rev, _revisions and attachment data
     * inline. For a document the user no longer sees, its current revision is a _removed stub.
     * Null when the user may not have it or it is not held.
     */
    synchronized Map<String, Object> revision(String user, String id, String rev) {
        Doc doc = docs.get(id);
        if (doc == null || !doc.bodies.containsKey(rev)) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (visible(user, doc) || doc.deleted() && received(user).contains(id)) {
            result.putAll(doc.bodies.get(rev));
        } else if (rev.equals(doc.current) && received(user).contains(id)) {
            result.put("_removed", true);
        } else {
            return null;
        }
        result.put("_id", id);
        result.put("_rev", rev);
        List<String> ids = new ArrayList<>();
        for (String r : revisionHistory(doc, rev)) {
            ids.add(r.substring(r.indexOf('-') + 1));
        }
        Map<String, Object> revisions = new LinkedHashMap<>();
        revisions.put("start", generation(rev));
        revisions.put("ids", ids);
        result.put("_revisions", revisions);
        Map<?, ?> attachments = (Map<?, ?>) result.get("_attachments");
        if (attachments != null) {
            Map<String, Object> inline = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : attachments.entrySet()) {
                Map<String, Object> attachment = new LinkedHashMap<>((Map<String, Object>) entry.getValue());
                attachment.put("data", Base64.getEncoder().encodeToString(blobs.get(attachment.get("digest"))));
                inline.put((String) entry.getKey(), attachment);
            }
            result.put("_attachments", inline);
        }
        return result;
    }

    /** The current revision of each document the user may have, for _all_docs with keys. */
    synchronized List<Map<String, Object>> currentRevisions(String user, List<String> ids) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("key", id);
            Doc doc = docs.get(id);
            Map<String, Object> body = doc == null ? null : revision(user, id, doc.current);
            if (body == null) {
                row.put("error", "not_found");
            } else {
                row.put("id", id);
                row.put("value", Collections.singletonMap("rev", doc.current));
                row.put("doc", body);
            }
            rows.add(row);
        }
        return rows;
    }

    /** For each document, the given revisions not held, and the held ones of lower generation. */
    synchronized Map<String, Object> revsDiff(Map<String, List<String>> revs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : revs.entrySet()) {
            Doc doc = docs.get(entry.getKey());
            List<String> missing = new ArrayList<>();
            int newest = 0;
            for (String rev : entry.getValue()) {
                if (doc == null || !doc.parents.containsKey(rev)) {
                    missing.add(rev);
                    newest = Math.max(newest, generation(rev));
                }
            }
            if (missing.isEmpty()) {
                continue;
            }
            Map<String, Object> diff = new LinkedHashMap<>();
            diff.put("missing", missing);
            if (doc != null) {
                List<String> ancestors = new ArrayList<>();
                for (String rev : doc.bodies.keySet()) {
                    if (generation(rev) < newest) {
                        ancestors.add(rev);
                    }
                }
                diff.put("possible_ancestors", ancestors);
            }
            result.put(entry.getKey(), diff);
        }
        return result;
    }

    synchronized Map<String, Object> checkpoint(String id) {
        return checkpoints.get(id);
    }

    /** Stores a checkpoint under a new revision "0-n" and returns that revision. */
    synchronized String putCheckpoint(String id, Map<String, Object> body) {
        // The body's _rev is not compared with the stored one, so a stale write never conflicts,
        // where Sync Gateway rejects it with 409.
        Map<String, Object> old = checkpoints.get(id);
        String rev = "0-" + (old == null ? 1 : Integer.parseInt(((String) old.get("_rev")).substring(2)) + 1);
        Map<String, Object> stored = new LinkedHashMap<>(body);
        stored.put("_id", "_local/" + id);
        stored.put("_rev", rev);
        checkpoints.put(id, stored);
        return rev;
    }
}
