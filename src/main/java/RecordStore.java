import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// The game's records, five values kept in the phone's record store:
// best times of courses 0~2, the unlocked level, the sound flag (0 on, 1 off)
public class RecordStore
{
    static final String NAME = "turbojet";
    int[] values = new int[5];

    // n is 1~5
    void setValue(int value, int n)
    {
	values[n - 1] = value;
    }

    void save()
    {
	try
	{
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bytes);
	    for(int i = 0; i < 5; i++)
		out.writeInt(values[i]);
	    byte[] data = bytes.toByteArray();
	    javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(NAME, true);
	    if(store.getNumRecords() == 0)
		store.addRecord(data, 0, data.length);
	    else
		store.setRecord(1, data, 0, data.length);
	    store.closeRecordStore();
	}
	catch(Exception e)
	{
	}
    }

    // zeros until something was saved
    int[] load()
    {
	int[] data = new int[5];
	try
	{
	    javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(NAME, false);
	    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
	    for(int i = 0; i < 5; i++)
		data[i] = in.readInt();
	    store.closeRecordStore();
	}
	catch(Exception e)
	{
	}
	return data;
    }
}
