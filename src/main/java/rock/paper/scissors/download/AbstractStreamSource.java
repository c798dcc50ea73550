/*
 * Input stream base class whose subclasses add an open step taking a CentralDirectoryRecord.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractStreamSource extends InputStream
{

	public abstract void open(CentralDirectoryRecord cdr) throws IOException;

}
