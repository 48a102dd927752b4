/*
 * Holds one message row's fields as MessageDao reads and writes them, with flags as booleans and
 * times as int values.
 */
package app.messages;

public class Message {
    public String contactUuid;
    public int created;
    public boolean ephemeral;
    public int rowId;

    public String text;
    public int dateSent;
    public int dateReceived;
    public String type;
    public boolean sender;
    public String uuid;
    public int dateRead;


    public int getDateSent() {
        return dateSent;
    }

    public void setDateReceived(int dateReceived) {
        this.dateReceived = dateReceived;
    }


}
