/*
 * Converts the client's contacts and per-recipe sharing records to and from two Avro data files,
 * contacts.avro and sharing-state.avro, in the recipe directory. Each save method builds
 * GenericRecords from the domain records using the static schemas, then runs the write through an
 * advice chain of a Debouncer followed by the shared SingleThreadIt instance. The load methods run
 * through that same SingleThreadIt instance directly. A load returns empty when its file is
 * missing or reading throws IOException. The private helpers translate UUIDs, share chains and
 * SharedStatus variants into Avro strings, arrays, maps and nested records, and back again.
 */
package org.quarevik.coppercook.sharing;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.quarevik.core.aspects.AdviceComposers;
import org.quarevik.core.aspects.AroundAdvice;
import org.quarevik.core.aspects.SingleThreadIt;
import org.quarevik.core.concurrent.Debouncer;
import org.quarevik.relatable.Relatable;
import org.quarevik.relatable.RelatableList;

/**
 * Avro-based persistence for client-side sharing state: contacts and sharing records.
 *
 * <p>All I/O is wrapped in {@link SingleThreadIt} to prevent concurrent saves
 * from corrupting files. Write operations additionally use {@link Debouncer}
 * to coalesce rapid saves.
 */
class ClientAvroPersistence {

    private static final Logger LOGGER = Logger.getLogger(ClientAvroPersistence.class.getName());
    private static final String SAVE_CONTACTS_KEY = "SAVE_CONTACTS_KEY";
    private static final String SAVE_SHARED_STATE_KEY = "SAVE_SHARED_STATE_KEY";

    /**
     * Parent directory of both Avro files; the save methods create it on demand, and the load
     * methods expect it to exist.
     */
    private final File recipeDirectory;
    /**
     * One static instance serves every ClientAvroPersistence object: both saver chains end in it,
     * and both loaders call it directly.
     */
    private static final AroundAdvice singleThreadAdvice = new SingleThreadIt();

    /**
     * Has its own Debouncer(1000L) instance, separate from the sharing-state saver, so the two
     * save paths never share a debouncer.
     */
    private static final AroundAdvice contactSaverAdvice = AdviceComposers.compose()
            .then(new Debouncer(1000L))
            .then(singleThreadAdvice)
            .build();

    private static final AroundAdvice sharedStateSaverAdvice = AdviceComposers.compose()
            .then(new Debouncer(1000L))
            .then(singleThreadAdvice)
            .build();

    /**
     * publicKeyPem is an optional (null-or-string) union because a Contact may carry no key;
     * subscribedToMe defaults to false.
     */
    private static final Schema CONTACT_SCHEMA = SchemaBuilder
            .record("Contact").namespace("org.quarevik.coppercook.sharing")
            .fields()
            .requiredString("userId")
            .requiredString("displayName")
            .optionalString("publicKeyPem")
            .name("subscribedToMe").type().booleanType().booleanDefault(false)
            .endRecord();

    /**
     * The "type" string says which SharedStatus variant this is: INTENDING sets neither timestamp,
     * SENT sets only sentAt, and RECEIVED sets both.
     */
    private static final Schema SHARED_STATUS_SCHEMA = SchemaBuilder
            .record("SharedStatusEntry").namespace("org.quarevik.coppercook.sharing")
            .fields()
            .requiredString("type")
            .optionalString("sentAt")
            .optionalString("receivedAt")
            .endRecord();

    /**
     * shareChain holds sharer UUIDs as strings, in order. sentTo maps each recipient UUID string
     * to a status record, because Avro map keys are always strings.
     */
    private static final Schema SHARING_RECORD_SCHEMA = SchemaBuilder
            .record("RecipeSharingRecord").namespace("org.quarevik.coppercook.sharing")
            .fields()
            .requiredString("recipeId")
            .requiredBoolean("shareable")
            .name("shareChain").type(Schema.createArray(Schema.create(Schema.Type.STRING))).noDefault()
            .name("sentTo").type(Schema.createMap(SHARED_STATUS_SCHEMA)).noDefault()
            .endRecord();

    public ClientAvroPersistence(File recipeDirectory) {
        this.recipeDirectory = recipeDirectory;
    }

    // ---- Contacts ----

    public void saveContacts(Relatable<Contact> contacts) {
        // The Relatable is iterated inside the lambda, so it is read when the advice runs the
        // lambda, not at the time of this call.
        contactSaverAdvice.run(() -> {
            File file = new File(recipeDirectory, "contacts.avro");
            GenericDatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(CONTACT_SCHEMA);
            // Try-with-resources closes and flushes the writer. An IOException is only logged, so
            // the caller never learns that the save failed.
            try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(datumWriter)) {
                // The directory must exist before create() opens the file inside it; the return
                // value is ignored because an existing directory is fine.
                recipeDirectory.mkdirs();
                // create() starts a new file, so each save rewrites the full contact list rather
                // than appending to the old one.
                writer.create(CONTACT_SCHEMA, file);
                for (Contact contact : contacts) {
                    GenericRecord record = new GenericData.Record(CONTACT_SCHEMA);
                    // The UUID is stored as text, and loadContacts parses it back with
                    // UUID.fromString.
                    record.put("userId", contact.userId().toString());
                    record.put("displayName", contact.displayName());
                    // This may be null, which the optional union in CONTACT_SCHEMA accepts.
                    record.put("publicKeyPem", contact.publicKeyPem());
                    record.put("subscribedToMe", contact.subscribedToMe());
                    writer.append(record);
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to save contacts", e);
            }
        });
    }

    public Optional<Relatable<Contact>> loadContacts() {
        // call() returns whatever the lambda returns, so the Optional passes straight through the
        // advice.
        return singleThreadAdvice.call(() -> {
            File file = new File(recipeDirectory, "contacts.avro");
            // A missing file gives Optional.empty() rather than an empty list, so callers can tell
            // "never saved" from "saved with no contacts".
            if (!file.exists()) {
                return Optional.empty();
            }
            try {
                RelatableList<Contact> contacts = new RelatableList<>();
                GenericDatumReader<GenericRecord> datumReader = new GenericDatumReader<>(CONTACT_SCHEMA);
                try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file, datumReader)) {
                    for (GenericRecord record : reader) {
                        // Avro hands strings back as CharSequence, hence the toString calls. An
                        // absent key comes back as null and stays null here.
                        Object publicKeyVal = record.get("publicKeyPem");
                        String publicKeyPem = publicKeyVal != null ? publicKeyVal.toString() : null;
                        Contact contact = new Contact(
                                UUID.fromString(record.get("userId").toString()),
                                record.get("displayName").toString(),
                                publicKeyPem,
                                (Boolean) record.get("subscribedToMe")
                        );
                        contacts.add(contact);
                    }
                }
                LOGGER.info("Loaded " + contacts.size() + " contacts from " + file);
                return Optional.of(contacts);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to load contacts — starting fresh", e);
                return Optional.empty();
            }
        });
    }

    // ---- Sharing state ----

    public void saveSharingState(Relatable<RecipeSharingRecord> records) {
        // This mirrors saveContacts: the same write steps and error handling, through a separate
        // debounced chain and a different file.
        sharedStateSaverAdvice.run(() -> {
            File file = new File(recipeDirectory, "sharing-state.avro");
            GenericDatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(SHARING_RECORD_SCHEMA);
            try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(datumWriter)) {
                recipeDirectory.mkdirs();
                writer.create(SHARING_RECORD_SCHEMA, file);
                for (RecipeSharingRecord sharingRecord : records) {
                    GenericRecord record = new GenericData.Record(SHARING_RECORD_SCHEMA);
                    record.put("recipeId", sharingRecord.recipeId().toString());
                    record.put("shareable", sharingRecord.shareable());
                    // The chain is written as a list of strings, which fits the Avro
                    // array-of-string field.
                    record.put("shareChain", toAvroShareChain(sharingRecord.shareChain()));
                    // The sentTo map is rebuilt with string keys and nested status records before
                    // being put into the record.
                    record.put("sentTo", toAvroSentTo(sharingRecord.sentTo()));
                    writer.append(record);
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to save sharing state", e);
            }
        });
    }

    /**
     * This follows the same path as loadContacts, including an empty result for a missing file or
     * an IOException.
     */
    public Optional<Relatable<RecipeSharingRecord>> loadSharingState() {
        return singleThreadAdvice.call(() -> {
            File file = new File(recipeDirectory, "sharing-state.avro");
            if (!file.exists()) {
                return Optional.empty();
            }
            try {
                RelatableList<RecipeSharingRecord> records = new RelatableList<>();
                GenericDatumReader<GenericRecord> datumReader = new GenericDatumReader<>(SHARING_RECORD_SCHEMA);
                try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file, datumReader)) {
                    for (GenericRecord record : reader) {
                        RecipeSharingRecord sharingRecord = new RecipeSharingRecord(
                                UUID.fromString(record.get("recipeId").toString()),
                                (Boolean) record.get("shareable"),
                                fromAvroShareChain(record.get("shareChain")),
                                fromAvroSentTo(record.get("sentTo"))
                        );
                        records.add(sharingRecord);
                    }
                }
                LOGGER.info("Loaded " + records.size() + " sharing records from " + file);
                return Optional.of(records);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to load sharing state — starting fresh", e);
                return Optional.empty();
            }
        });
    }

    // ---- Avro conversion helpers ----

    private List<String> toAvroShareChain(ShareChain chain) {
        // Order is kept: sharers [a, b] become ["a", "b"], and fromAvroShareChain restores that
        // same order.
        return chain.sharers().stream().map(UUID::toString).toList();
    }

    @SuppressWarnings("unchecked")
    private ShareChain fromAvroShareChain(Object avroValue) {
        // The cast is unchecked because the Avro reader returns the array as a List of
        // CharSequence, typically Utf8 rather than String.
        List<? extends CharSequence> rawList = (List<? extends CharSequence>) avroValue;
        // The list is presized to the raw list's size, since exactly one UUID is produced per
        // element.
        List<UUID> sharers = new ArrayList<>(rawList.size());
        for (CharSequence cs : rawList) {
            sharers.add(UUID.fromString(cs.toString()));
        }
        return new ShareChain(sharers);
    }

    /**
     * A HashMap is enough here because the order of entries in an Avro map carries no meaning.
     */
    private Map<String, GenericRecord> toAvroSentTo(Map<UUID, SharedStatus> sentTo) {
        Map<String, GenericRecord> avroMap = new HashMap<>();
        for (var entry : sentTo.entrySet()) {
            avroMap.put(entry.getKey().toString(), toAvroSharedStatus(entry.getValue()));
        }
        return avroMap;
    }

    @SuppressWarnings("unchecked")
    private Map<UUID, SharedStatus> fromAvroSentTo(Object avroValue) {
        // Keys come back as CharSequence and values as GenericRecord built from
        // SHARED_STATUS_SCHEMA, matching what toAvroSentTo wrote.
        Map<? extends CharSequence, GenericRecord> rawMap =
                (Map<? extends CharSequence, GenericRecord>) avroValue;
        Map<UUID, SharedStatus> sentTo = new HashMap<>();
        for (var entry : rawMap.entrySet()) {
            sentTo.put(
                    UUID.fromString(entry.getKey().toString()),
                    fromAvroSharedStatus(entry.getValue())
            );
        }
        return sentTo;
    }

    private GenericRecord toAvroSharedStatus(SharedStatus status) {
        GenericRecord record = new GenericData.Record(SHARED_STATUS_SCHEMA);
        // A pattern switch statement must be exhaustive, so a new SharedStatus variant will not
        // compile until it gets a case here.
        switch (status) {
            case SharedStatus.IntendingToShare share -> {
                record.put("type", "INTENDING");
            }
            case SharedStatus.SuccessfullySent(var sentAt) -> {
                record.put("type", "SENT");
                // Instant.toString writes ISO-8601 text, which fromAvroSharedStatus reads back
                // with Instant.parse.
                record.put("sentAt", sentAt.toString());
            }
            case SharedStatus.SuccessfullyReceived(var sentAt, var receivedAt) -> {
                record.put("type", "RECEIVED");
                record.put("sentAt", sentAt.toString());
                record.put("receivedAt", receivedAt.toString());
            }
        }
        return record;
    }

    private SharedStatus fromAvroSharedStatus(GenericRecord record) {
        // The type string alone decides which variant to build and which timestamp fields are
        // read.
        String type = record.get("type").toString();
        return switch (type) {
            case "INTENDING" -> new SharedStatus.IntendingToShare();
            case "SENT" -> new SharedStatus.SuccessfullySent(
                    Instant.parse(record.get("sentAt").toString())
            );
            case "RECEIVED" -> {
                Instant sentAt = Instant.parse(record.get("sentAt").toString());
                Instant receivedAt = Instant.parse(record.get("receivedAt").toString());
                yield new SharedStatus.SuccessfullyReceived(sentAt, receivedAt);
            }
            // An unrecognised type string still loads, but as IntendingToShare, and any timestamps
            // in the record are dropped.
            default -> {
                LOGGER.warning("Unknown SharedStatus type '" + type + "' — defaulting to IntendingToShare");
                yield new SharedStatus.IntendingToShare();
            }
        };
    }
}
