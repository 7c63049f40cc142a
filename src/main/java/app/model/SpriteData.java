/*
 * Parses a binary sprite resource made of sections, each found by a 0xFF byte followed by its id
 * byte. setResourcePath must come first; without it every parser returns false. The first parser
 * to run reads the whole resource into rawData, and each parser then seeks its section there and
 * reads big-endian values through DataInputStream; every section but the header begins with an
 * unsigned count byte. An absent section leaves its field untouched and its parser still succeeds.
 * After release, setResourcePath must be called again before load.
 */
package app.model;

import app.save.DrawUtil;
import app.save.FrameRect;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SpriteData
{

	/**
	 * Read as signed shorts from section 1; release keeps them.
	 */
	public short width;
	public short height;
	/**
	 * Section 12 bytes; unchanged when the count byte is 0.
	 */
	public byte[] extraData;
	public SpriteImage[]  imageEntries;
	public SpriteFrame[]  frames;
	/**
	 * One Position array per layout from section 7, each part being x cell, y cell and tile id.
	 */
	public Position[][]   frameParts;
	public SpriteEvent[][] frameEvents;
	/**
	 * Section 11 boxes per layout, with zero-sized boxes already dropped.
	 */
	public FrameRect[][]  hitBoxes;

	/**
	 * Largest frame width and height seen by parseFrames; they start at 0 and only grow, even
	 * across release.
	 */
	private short 	maxFrameWidth;
	private short 	maxFrameHeight;
	/**
	 * Whole resource, read once by the first parser that needs it and shared by the rest.
	 */
	private byte[]  rawData;
	private String 	pathPrefix;
	private String 	resourcePath;


	public final short getMaxFrameWidth()
	{ return maxFrameWidth;
	}

	public final short getMaxFrameHeight()
	{ return maxFrameHeight;
	}

	/**
	 * Clearing rawData makes the next load read the new path.
	 */
	public final void setResourcePath( String path )
	{ resourcePath = path;
	  pathPrefix   = DrawUtil.getPathPrefix(path);
	  rawData = null;
	}

	public final void release()
	{ resourcePath = null;
	  pathPrefix   = null;
	  rawData      = null;
	  extraData    = null;
	  imageEntries = null;
	  frames       = null;
	  frameParts   = null;
	  hitBoxes     = null;
	  frameEvents  = null;

	  // Only a request; the runtime may collect later.
	  System.gc();
	}

	/**
	 * Every parser runs; load returns false when any of them fails. parseHeader runs first and
	 * fills rawData; the later parsers reuse it.
	 */
	public final boolean load()
	{ boolean ok = parseHeader();  // Sections 1 and 12: header and extra bytes
	  ok &= parseImages();      // Section 2: image paths and kinds
	  ok &= parseFrames();      // Section 3: frame rectangles
	  ok &= parseFrameParts();  // Section 7: assembled frame layouts
	  ok &= parseHitBoxes();    // Section 11: hit-test bounding boxes
	  ok &= parseEvents();      // Section 8: event records

	  return ok;
	}

	/**
	 * Returns false when no path is set or reading throws IOException.
	 */
	private boolean parseHeader()
	{ if ( resourcePath == null )
	    return false;

	  try
	  { int headerIndex, extraIndex;

	    ByteArrayInputStream byteStream;
	    DataInputStream dataStream;

	    // When readResource fails rawData stays null, findSection then returns -1 for every id,
	    // and each later parser tries the read again.
	    if ( rawData == null )
	      rawData = readResource( resourcePath );

	    headerIndex = findSection( 1 );   // Section 1: header
	    extraIndex  = findSection( 12 );  // Section 12: extra bytes

	    // Parse section 1: header
	    if ( headerIndex >= 0 )
	    { byteStream = new ByteArrayInputStream( rawData, headerIndex + 1, rawData.length - headerIndex - 1 );
	      // Reading starts one byte past the id byte that findSection returned.
	      dataStream = new DataInputStream( byteStream );

	      width = dataStream.readShort();
	      height = dataStream.readShort();
	      // Two header bytes after the size are consumed and ignored.
	      dataStream.readByte();
	      dataStream.readByte();

	      dataStream.close();
	      byteStream.close();
	    }

	    // Parse section 12: extra data array
	    if ( extraIndex >= 0 )
	    { byteStream = new ByteArrayInputStream( rawData, extraIndex + 1, rawData.length - extraIndex - 1 );
	      dataStream = new DataInputStream( byteStream );

	      int count;

	      // The count is unsigned, so 0xFF gives 255.
	      if ( (count = dataStream.readByte() & 0xFF) > 0 )
	      { extraData = new byte[count];

	        for ( int index = 0; index < count; index++ )
	          extraData[index] = dataStream.readByte();
	      }

	      dataStream.close();
	      byteStream.close();
	    }

	    return true;

	  }
	  catch ( IOException exception )
	  { exception.printStackTrace();
	    return false;
	  }
	}

	/**
	 * Reads the whole resource. When available() reports a size, that many bytes are read in full.
	 * Otherwise the stream is drained in 256-byte chunks until end of stream. Returns null if the
	 * resource is missing or an IOException comes before the result is set.
	 */
	private byte[] readResource( String path )
	{ byte[] result = null;

	  try
	  { InputStream stream;
	    int available;

	    if ( (stream = this.getClass().getResourceAsStream(path)) == null )
	      throw new IOException( path );

	    // available() may report 0 when the size is unknown, which sends the read to the chunk
	    // loop.
	    if ( (available = stream.available()) > 0 )
	    { result = new byte[available];
	      // readFully throws EOFException if the stream ends early; the catch below then leaves
	      // result null.
	      new DataInputStream( stream ).readFully( result );
	    }
	    else
	    { ByteArrayOutputStream buffer = new ByteArrayOutputStream( 256 );
	      byte[] chunk = new byte[256];
	      int read;

	      while ( (read = stream.read(chunk)) != -1 )
	        buffer.write(chunk, 0, read);

	      result = buffer.toByteArray();
	    }

	    stream.close();
	  }
	  catch ( IOException exception )
	  { exception.printStackTrace();
	  }

	  return result;
	}

	// Returns the position of the id byte that follows a 0xFF marker, or -1.
	private int findSection( int id )
	{ byte[] pair = new byte[2];
	  int count = 0;
	  int result = -1;

	  // pair holds the last two bytes seen and the first match in the array wins; with 0xFF at
	  // position 10 and 3 at 11, id 3 gives 11 and parsing starts at 12.
	  for ( int pos = 0; rawData != null && pos < rawData.length; pos++ )
	  { byte value = rawData[pos];

	    if ( count <= 1 )
	    { pair[count++] = value;
	    }
	    else
	    { pair[0] = pair[1];
	      pair[1] = value;
	    }

	    // 0xFF read as a signed byte is -1.
	    if ( pair[0] == -1 && pair[1] == id )
	    { result = pos;
	      break;
	    }
	  }

	  return result;
	}


	private boolean parseImages()
	{ if ( resourcePath == null )
	    return false;

	  try
	  { int sectionIndex;

	    ByteArrayInputStream byteStream;
	    DataInputStream dataStream;

	    if ( rawData == null )
	      rawData = readResource( resourcePath );

	    // Section 2: image definitions (kind + path)
	    if ( (sectionIndex = findSection( 2 )) >= 0 )
	    { byteStream = new ByteArrayInputStream( rawData, sectionIndex + 1, rawData.length - sectionIndex - 1 );
	      dataStream = new DataInputStream( byteStream );

	      int count;

	      // With a count of 0 imageEntries keeps its previous value and the loop does nothing.
	      if ( (count = dataStream.readByte() & 0xFF) > 0 )
	        imageEntries = new SpriteImage[count];

	      for ( int index = 0; index < count; index++ )
	      { imageEntries[index] = new SpriteImage();
	        imageEntries[index].kind = dataStream.readByte();
	        imageEntries[index].path = dataStream.readUTF();

	        // Paths get a leading slash and then pathPrefix; with a prefix of /res, hero.ps
	        // becomes /res/hero.ps and then /res/hero.png.
	        if ( !imageEntries[index].path.substring(0, 1).equals("/") )
	          imageEntries[index].path = (new StringBuffer()).append("/").append(imageEntries[index].path).toString();

	        imageEntries[index].path = (new StringBuffer()).append(pathPrefix).append(imageEntries[index].path).toString();

	        int dotIndex;

	        // Everything from the first ".ps" on is replaced by ".png".
	        if ( (dotIndex = imageEntries[index].path.indexOf(".ps")) != -1 )
	        { String prefix = imageEntries[index].path.substring(0, dotIndex);
	          imageEntries[index].path = (new StringBuffer()).append(prefix).append(".png").toString();
	        }
	      }

	      dataStream.close();
	      byteStream.close();
	    }

	    return true;

	  }
	  catch ( IOException exception )
	  { exception.printStackTrace();
	    return false;
	  }
	}

	private boolean parseFrames()
	{ if ( resourcePath == null )
	    return false;

	  try
	  { int sectionIndex;

	    ByteArrayInputStream byteStream;
	    DataInputStream dataStream;

	    if ( rawData == null )
	      rawData = readResource( resourcePath );

	    // Section 3: frame rectangles
	    if ( (sectionIndex = findSection( 3 )) >= 0 )
	    { byteStream = new ByteArrayInputStream( rawData, sectionIndex + 1, rawData.length - sectionIndex - 1 );
	      dataStream = new DataInputStream( byteStream );

	      int count;

	      if ( (count = dataStream.readByte() & 0xFF) > 0 )
	        frames = new SpriteFrame[count];

	      // Each record is 12 bytes in this order: index, layer, x and y offsets, width, height, x
	      // flip, y flip; the stream order differs from the field order in SpriteFrame.
	      for ( int index = 0; index < count; index++ )
	      { frames[index] = new SpriteFrame();
	        // Masking keeps the index in 0 to 255.
	        frames[index].frameIndex = (short)(dataStream.readByte() & 0xFF);
	        frames[index].layer = dataStream.readByte();
	        frames[index].offsetX = dataStream.readShort();
	        frames[index].offsetY = dataStream.readShort();
	        frames[index].width = dataStream.readShort();
	        frames[index].height = dataStream.readShort();
	        frames[index].flipX = dataStream.readByte();
	        frames[index].flipY = dataStream.readByte();

				if ( maxFrameWidth < frames[index].width )
					maxFrameWidth = frames[index].width;

				if ( maxFrameHeight < frames[index].height )
					maxFrameHeight = frames[index].height;
	      }

	      dataStream.close();
	      byteStream.close();
	    }

	    return true;

	  }
	  catch ( IOException exception )
	  { exception.printStackTrace();
	    return false;
	  }
	}

	private boolean parseFrameParts()
	{ if ( resourcePath == null )
	    return false;

	  try
	  { int sectionIndex;

	    ByteArrayInputStream byteStream;
	    DataInputStream dataStream;

	    if ( rawData == null )
	      rawData = readResource( resourcePath );

	    // Section 7: assembled frame layouts
	    if ( (sectionIndex = findSection( 7 )) >= 0 )
	    { byteStream = new ByteArrayInputStream( rawData, sectionIndex + 1, rawData.length - sectionIndex - 1 );
	      dataStream = new DataInputStream( byteStream );

	      // Unlike images and frames, a count of 0 here still replaces frameParts with an empty
	      // array.
	      int count = dataStream.readByte() & 0xFF;
	      frameParts = new Position[count][];

	      for ( int index = 0; index < count; index++ )
	      { short partSize = dataStream.readShort();
	        frameParts[index] = new Position[partSize];

	        for ( int partIndex = 0; partIndex < partSize; partIndex++ )
	        { frameParts[index][partIndex] = new Position();
	          frameParts[index][partIndex].xCell = dataStream.readByte();
	          frameParts[index][partIndex].yCell = dataStream.readByte();
	          // Cell coordinates stay signed bytes; the tile id is masked to 0 to 255.
	          frameParts[index][partIndex].tileId = (short)(dataStream.readByte() & 0xFF);
	        }
	      }

	      dataStream.close();
	      byteStream.close();
	    }

	    return true;

	  }
	  catch ( IOException exception )
	  { exception.printStackTrace();
	    return false;
	  }
	}

	private boolean parseHitBoxes()
	{ if ( resourcePath == null )
	    return false;

	  try
	  { int sectionIndex;

	    ByteArrayInputStream byteStream;
	    DataInputStream dataStream;

	    if ( rawData == null )
	      rawData = readResource( resourcePath );

	    // Section 11: hit-test bounding boxes
	    if ( (sectionIndex = findSection( 11 )) >= 0 )
	    { byteStream = new ByteArrayInputStream( rawData, sectionIndex + 1, rawData.length - sectionIndex - 1 );
	      dataStream = new DataInputStream( byteStream );

	      // Each box is 9 bytes: x, y, width and height as shorts, then a type byte.
	      int count = dataStream.readByte() & 0xFF;
	      Vector boxes = new Vector();
	      hitBoxes = new FrameRect[count][];

	      for ( int index = 0; index < count; index++ )
	      { short partCount = dataStream.readShort();

	        for ( int partIndex = 0; partIndex < partCount; partIndex++ )
	        { FrameRect rect = new FrameRect();
	          rect.x = dataStream.readShort();
	          rect.y = dataStream.readShort();
	          rect.width = dataStream.readShort();
	          rect.height = dataStream.readShort();
	          rect.type = dataStream.readByte();

	          // Boxes with zero width or height are skipped, so three stored boxes with one of
	          // width 0 give an array of two.
	          if ( rect.width != 0 && rect.height != 0 )
	            boxes.addElement(rect);
	        }

	        hitBoxes[index] = new FrameRect[boxes.size()];
	        boxes.copyInto(hitBoxes[index]);
	        // One Vector is reused across layouts, so it is emptied after each copy.
	        boxes.removeAllElements();
	      }

	      dataStream.close();
	      byteStream.close();
	    }

	    return true;

	  }
	  catch ( IOException exception )
	  { exception.printStackTrace();
	    return false;
	  }
	}

	private boolean parseEvents()
	{ if ( resourcePath == null )
	    return false;

	  try
	  { int sectionIndex;

	    ByteArrayInputStream byteStream;
	    DataInputStream dataStream;

	    if ( rawData == null )
	      rawData = readResource( resourcePath );

	    // Section 8: event records
	    if ( (sectionIndex = findSection( 8 )) >= 0 )
	    { byteStream = new ByteArrayInputStream( rawData, sectionIndex + 1, rawData.length - sectionIndex - 1 );
	      dataStream = new DataInputStream( byteStream );

	      int count = dataStream.readByte() & 0xFF;
	      frameEvents = new SpriteEvent[count][];

	      for ( int index = 0; index < count; index++ )
	      { int eventCount = dataStream.readShort();
	        frameEvents[index] = new SpriteEvent[eventCount];

	        for ( int eventIndex = 0; eventIndex < eventCount; eventIndex++ )
	        { frameEvents[index][eventIndex] = new SpriteEvent();
	          frameEvents[index][eventIndex].posX = dataStream.readShort();
	          frameEvents[index][eventIndex].posY = dataStream.readShort();
	          // The id byte is sign-extended, so 0xFF becomes -1 when layoutFrame compares it with
	          // an instance id.
	          frameEvents[index][eventIndex].eventId = dataStream.readByte();

	          int paramCount;

	          // With no params the params field stays null.
	          if ( (paramCount = dataStream.readByte() & 0xFF) > 0 )
	          { frameEvents[index][eventIndex].params = new SpriteParam[paramCount];

	            for ( int paramIndex = 0; paramIndex < paramCount; paramIndex++ )
	            { frameEvents[index][eventIndex].params[paramIndex] = new SpriteParam();

	              dataStream.readUTF(); // skipped string
	              frameEvents[index][eventIndex].params[paramIndex].type = dataStream.readByte();

	              // the value is read and discarded
	              switch ( frameEvents[index][eventIndex].params[paramIndex].type )
	              { default: break;

	                // Value sizes by type: 1 is one byte, 2 a short, 3 an int, 4 a UTF string;
	                // other types carry no value bytes.
	                case 1:  String.valueOf(dataStream.readByte() & 0xFF); break;
	                case 2:  String.valueOf(dataStream.readShort()); break;
	                case 3:  String.valueOf(dataStream.readInt()); break;
	                case 4:  String.valueOf(dataStream.readUTF()); break;
	              }
	            }
	          }
	        }
	      }

	      dataStream.close();
	      byteStream.close();
	    }

	    return true;

	  }
	  catch ( IOException exception )
	  { exception.printStackTrace();
	    return false;
	  }
	}
}
