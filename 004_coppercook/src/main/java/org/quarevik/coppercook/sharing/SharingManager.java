package org.quarevik.coppercook.sharing;

import java.io.File;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Top-level orchestrator for the CopperCook P2P recipe-sharing feature.
 *
 * <p>This class is responsible for:</p>
 * <ul>
 *   <li>Loading or generating the user's RSA keypair (via {@link KeyManager})</li>
 *   <li>Checking registration status (via {@link ServerConfig})</li>
 *   <li>Creating the authenticated {@link ServerClient} with request signing</li>
 *   <li>Creating the {@link SharingEngine} for push/poll operations</li>
 *   <li>Providing access to the {@link AddressBook} and {@link ServerClient}</li>
 * </ul>
 *
 * <p><b>Lifecycle:</b> Create one instance at app startup, passing the server
 * config and the recipe file directory.  Once the registration dialog
 * completes (or if the user is already registered), {@link #isInitialized()}
 * returns {@code true} and all getters become valid.</p>
 */
public class SharingManager {

    private static final Logger LOGGER = Logger.getLogger(SharingManager.class.getName());

    /** Server connection settings. */
    private final ServerConfig config;

    /** The user's RSA keypair. */
    private final KeyManager keyManager;

    /** The recipe data directory. */
    private final File recipeDirectory;

    /** Client-mode Avro persistence. */
    private final ClientAvroPersistence clientPersistence;

    /**
     * Created in the constructor and usable before registration; the GUI marks recipes shareable
     * before sharing is initialized.
     */
    private final SharingStateStore sharingStateStore;

    // ── Populated after successful initialization ──
    private RequestSigner requestSigner;
    /**
     * Replaced by a fresh unsigned client on each getAuthenticatedClient call until initialized.
     */
    private ServerClient authenticatedClient;
    private AddressBook addressBook;
    private SharingEngine sharingEngine;
    /**
     * Set only at the end of wireUpSharingInfrastructure and never reset.
     */
    private boolean initialized;

    /**
     * Creates a new SharingManager.
     *
     * @param config            the server configuration
     * @param recipeDirectory   the recipe data directory
     */
    public SharingManager(ServerConfig config, File recipeDirectory) {
        this.config = config;
        this.recipeDirectory = recipeDirectory;
        // The keypair is not loaded here; isRegistered triggers that.
        this.keyManager = new KeyManager(recipeDirectory);
        this.clientPersistence = new ClientAvroPersistence(recipeDirectory);
        this.sharingStateStore = new SharingStateStore(clientPersistence);
    }

    /**
     * Wires up the authenticated client, address book, and sharing engine.
     * Called after a successful registration, or when the user is already
     * registered.
     */
    void wireUpSharingInfrastructure() {
        // Create the request signer with our userId and private key
        this.requestSigner = new RequestSigner(keyManager.getUserId(), keyManager.getPrivateKey());

        // Create the authenticated server client
        this.authenticatedClient = config.createClient();
        // Attached right after creation, before the client is reachable through any getter.
        authenticatedClient.setRequestSigner(requestSigner);

        // Build the address book from stored data
        this.addressBook = new AddressBook(clientPersistence);

        // Put my own user in my address book
        String userId = config.getUserId();
        String displayName = config.getDisplayName();
        // Either value may be null before registration completes. In that case
        // initializeWithRegistrationResult adds the entry itself after wiring.
        if(userId != null && displayName != null) {
            // UUID.fromString throws IllegalArgumentException if the stored id is not UUID text,
            // which leaves initialized false.
            addressBook.addOrUpdate(UUID.fromString(userId), displayName);
        }

        // Create the sharing engine
        this.sharingEngine = new SharingEngine(this, recipeDirectory);

        // Set last, so a throw in any step above leaves the manager uninitialized.
        this.initialized = true;
    }

    // ── Public accessors ────────────────────────────────────────────────

    /**
     * Returns true if the manager is fully initialized (registered,
     * keypair loaded, engine ready).
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the sharing state store — the single source of truth for
     * which recipes are shareable and their per-subscriber status.
     */
    public SharingStateStore getSharingStateStore() {
        return sharingStateStore;
    }

    /**
     * Returns the sharing engine for push/poll operations.
     *
     * @throws IllegalStateException if not yet initialized
     */
    public SharingEngine getSharingEngine() {
        if (!initialized) {
            throw new IllegalStateException("SharingManager not initialized — call ensureRegistered() first");
        }
        return sharingEngine;
    }

    /**
     * Returns the request signer for authenticated server communication.
     *
     * @throws IllegalStateException if not yet initialized
     */
    public RequestSigner getRequestSigner() {
        if (!initialized) {
            throw new IllegalStateException("SharingManager not initialized — call ensureRegistered() first");
        }
        return requestSigner;
    }

    /**
     * Returns the authenticated server client.  If not yet initialized,
     * a new client without a request signer is created and returned.
     */
    public ServerClient getAuthenticatedClient() {
        // Before initialization each call creates and stores a new client without a signer.
        // Afterwards the same signed client is returned.
        if(!initialized) {
            authenticatedClient = config.createClient();
        }
        return authenticatedClient;
    }

    /**
     * Returns the address book for contact management.
     *
     * @throws IllegalStateException if not yet initialized
     */
    public AddressBook getAddressBook() {
        if (!initialized) {
            throw new IllegalStateException("SharingManager not initialized — call ensureRegistered() first");
        }
        return addressBook;
    }

    /**
     * Returns the key manager (for accessing our own keypair).
     */
    public KeyManager getKeyManager() {
        return keyManager;
    }

    /**
     * Returns the display name from the server config.
     */
    public String getDisplayName() {
        return config.getDisplayName();
    }

    /**
     * Returns the user ID string from the server config.
     */
    public String getUserId() {
        return config.getUserId();
    }

    /**
     * Returns the server config.
     */
    public ServerConfig getServerConfig() {
        return config;
    }

    /**
     * Returns the recipe directory.
     */
    public File getRecipeDirectory() {
        return recipeDirectory;
    }

    /**
     * Has a side effect: loads or generates the keypair. A keypair failure returns false without
     * consulting the config.
     */
    boolean isRegistered() {
        // Ensure our RSA keypair is loaded (generates if needed)
        try {
            keyManager.initialize();
        } catch (KeyManager.KeyManagerException e) {
            System.out.println("Failed to initialize RSA keypair");
            e.printStackTrace();
            return false;
        }
        return config.isRegistered();
    }

    void initializeWithRegistrationResult(RegistrationDialog.RegistrationResult reg) {
        // Update the config with the registered user info
        config.setUserId(reg.userId());
        config.setDisplayName(reg.displayName());

        System.out.println("Registration complete: "
                + reg.displayName() + " (" + reg.userId() + ")");

        // Wire up the sharing infrastructure
        wireUpSharingInfrastructure();
        // Put my own user in my address book
        addressBook.addOrUpdate(UUID.fromString(reg.userId()), reg.displayName());
    }
}
