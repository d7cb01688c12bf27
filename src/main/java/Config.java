/**
 * Flow flags read throughout the client; 0 selects the normal path, and nothing sets them.
 */
final class Config {

    static int state;

    static int servicesOn;
}
