/*
 * Reads a binary table of char codes from the resource archive and maps a char to its position in
 * the table and back. The stream holds a flag byte and a count byte, then the entries. Values the
 * stream does not supply keep their own position as value.
 */
import java.io.IOException;
import java.io.InputStream;

public final class CharTable
{
  public CharTable(String s) throws IOException {

	  values = null;
	  keys = null;
      load(s);
      
  }
  
  private void load(String s) throws IOException
  {

    InputStream inputstream = ResourceArchive.open(s);

    boolean flag = inputstream.read() > 0;
    int i = inputstream.read();

    keys = new short[i];
    values = new byte[i];

    for(byte index = 0; index < (byte)values.length; index++)
       values[index] = index;

    // each key is a little-endian char code, optionally followed by its value
    for(int j = 0; j < i; j++)
    {
       // Codes above 32767 become negative shorts, so indexOf's search needs the keys sorted as
       // signed shorts.
       keys[j] = (short)(inputstream.read() + 256 * inputstream.read());
       if(flag)
          values[j] = (byte)inputstream.read();
    }

    inputstream.close();

  }

  // binary search over the sorted keys
  public final byte indexOf(char element)
  {

     short key = (short)element;
     int low = 0;
     int high = keys.length - 1;

     while(low <= high) 
     {
        int j = (low + high) / 2;
		
        if(key < keys[j])
           high = j - 1;
        else if (key > keys[j])
           low = j + 1;
        else
           return (byte)j;

     }

     // A char that is not found returns 0, the same as a match at position 0.
     return 0;
	 
  }

  public final char charAt(byte index)
  {

     // Masking turns a negative byte into 128 to 255; a position past the table gives '\0'.
     int i = index & 0xff;

     if(i >= keys.length)
       return '\0';
     else
       return (char)keys[i];

   }

   private short keys[];
   private byte values[];
}
