package app.contacts;

/**
 * Holds a single contacts_main row. The uuid names the pairing and is the same on both sides;
 * sck/sckCounter is the sending chain, rck/rckCounter the receiving chain (Base64 keys), and type
 * is the contact's platform. A blank Contact has a null uuid.
 */
public class Contact {
    public String uuid;
    public String username;
    public String pushtoken;
    public String voiptoken;
    public String sck;
    public int sckCounter;
    public String rck;
    public int rckCounter;
    public boolean ephemeral;
    public String type;
    public int latestActivity;
}
