/*
 * Round-trips a NewMailParameters object through Java serialization in an app-private file, then
 * checks that the restored object's toString matches the original's.
 */
package ru.pelraro;

import android.content.Context;
import android.test.AndroidTestCase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ru.pelraro.share.NewMailParameters;

public class NewMailParametersSerializationTest extends AndroidTestCase
{
	public void testSerialization()
	{
		final NewMailParameters.Builder builder = new NewMailParameters.Builder();

		builder.setBody((CharSequence) "body");
		builder.setSubject("subj");

		final NewMailParameters params = builder.build();

		FileOutputStream fos;
		try
		{
			// MODE_PRIVATE replaces any earlier file of this name, so each run reads back what it
			// just wrote.
			fos = getContext().openFileOutput("NewMailParameters.data", Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(params);
			oos.flush();
			oos.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		NewMailParameters restored = null;

		try
		{
			FileInputStream fis = getContext().openFileInput("NewMailParameters.data");
			ObjectInputStream ois = new ObjectInputStream(fis);
			restored = (NewMailParameters) ois.readObject();
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		// The exceptions above are only printed. If reading fails, restored stays null and this
		// line throws NullPointerException, which fails the test.
		assertEquals(params.toString(), restored.toString());
	}
}
