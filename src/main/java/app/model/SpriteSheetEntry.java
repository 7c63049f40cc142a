/*
 * Maps sprite ids to sheet file names; findSheet builds each MapData on first use and caches it on
 * its entry, and releaseSheets releases and clears every cache so the next lookup builds it again.
 */
package app.model;

import app.save.MapData;

public final class SpriteSheetEntry
{
  public int  spriteId;    // ID of sprite animation
  public String name;       // file name

  private MapData cachedSheet;

  public static SpriteSheetEntry[] entries;


  public static MapData findSheet( int spriteId )
  { for ( int count = entries.length, index = 0; index < count; index++ )
      if ( spriteId == entries[index].spriteId )
      { if ( entries[index].cachedSheet == null )
          entries[index].cachedSheet = new MapData(entries[index].name);

        return entries[index].cachedSheet;
      }

    return null;
  }

  public static void releaseSheets()
  { for ( int count = entries.length, index = 0; index < count; index++ )
    { MapData.release(entries[index].cachedSheet);
      entries[index].cachedSheet = null;
    }
  }
}
