/*
 * Keeps three fixed pools of world effects: six particles and two puffs stored as int rows of nine
 * fields, and fifteen spark rows of seven ints. loadTables builds per-kind draw parameters from
 * image table 2, and initParticles allocates the particle and puff pools once. Spawning fills the
 * first free slot and drops the request when no slot is free. updateParticles and decaySparks age
 * the entries, the draw methods read them, and the shift methods move them when the world origin
 * moves. Draw parameters are one shared row per kind, rewritten in place on every draw.
 */
package unnamed;

public final class ParticleSystem 
{
  /**
   * Lookup tables indexed by columns 4 and 6 of each kind's source row in loadTables.
   */
  private static int[] sizes = { 32, 64
  };
  
  private static int[] frames = { 1, 2, 4, 8, 16
  };
  
  private static int[][] particleParams;
  
  private static int[] tmpPos = { 0, 0, 0
  };
  
  /**
   * Column layout of each particle or puff row.
   */
  private static int IDX_ACTIVE = 0;
  private static int IDX_X = 1;
  private static int IDX_Y = 2;
  private static int IDX_Z = 3;
  private static int IDX_VX = 4;
  private static int IDX_VY = 5;
  private static int IDX_VZ = 6;
  private static int IDX_LIFE = 7;
  private static int IDX_STATE = 8;
  private static int FIELD_COUNT = 9;
  
  /**
   * When it is -1, drawParticles skips every particle; otherwise the value is passed on to
   * drawSprite.
   */
  private static int wind;
  
  private static int[][] particles = null;
  private static int[][] puffs = null;
  
  private static int puffCount;
  
  public static void loadTables()
  {
    short particleCount = ImageCache.entryHeights[2];
    
    int[] activeSet = ImageCache.getIntArray( 2 );
    
    particleParams = new int[ particleCount ][];
    
    // Each kind gets ten values: 0 to 2 copied as is, 3 and 4 the image offset, 5 and 6 the
    // inclusive far corner (offset 10 with width 16 gives 25), 7 a size from sizes, 8 the lifetime
    // emitAt gives new particles, and 9 a value from frames.
    for( int i = 0; i < particleCount; i++ )
    {
      particleParams[ i ] = new int[ 10 ];
      
      int offset  = ImageCache.entryWidths[ 2 ] * i;
      
      // Column 3 of the source row selects an entry in image table 1, whose four values supply the
      // offsets and the visible width and height.
      int offX    = ImageCache.getValue(1, activeSet[offset + 3], 0);
      int offY    = ImageCache.getValue(1, activeSet[offset + 3], 1);
      int visW    = ImageCache.getValue(1, activeSet[offset + 3], 2);
      int visH    = ImageCache.getValue(1, activeSet[offset + 3], 3);
      
      particleParams[ i ][ 0 ] = activeSet[ offset ];
      particleParams[ i ][ 1 ] = activeSet[ offset + 1 ];
      particleParams[ i ][ 2 ] = activeSet[ offset + 2 ];
      
      particleParams[ i ][ 3 ] = offX;
      particleParams[ i ][ 4 ] = offY;
      
      particleParams[ i ][ 5 ] = offX + visW - 1;
      particleParams[ i ][ 6 ] = offY + visH - 1;
      
      particleParams[ i ][ 7 ] = sizes[ activeSet[ offset + 4 ] ];
      
      particleParams[ i ][ 8 ] = activeSet[ offset + 5 ];
      particleParams[ i ][ 9 ] = frames[ activeSet[ offset + 6 ] ];
      
    }
    
    // Once copied, the source array is dropped from the cache slot that matches its entry type; an
    // unknown type throws.
    if( ImageCache.entryTypes[ 2 ] == 0 )
    {
      ImageCache.intArrays[ ImageCache.entryIndices[ 2 ] ] = null;
    }
    else if(ImageCache.entryTypes[ 2 ] == 1)
    {
      ImageCache.shortArrays[ ImageCache.entryIndices[ 2 ] ] = null;
    }
    else if(ImageCache.entryTypes[ 2 ] == 2)
    {
      ImageCache.byteArrays[ ImageCache.entryIndices[ 2 ] ] = null;
    }
    else
    {
      throw new IllegalArgumentException("ERROR> illegal array type");
    }
    
    System.gc();
  }
  
  /**
   * A null origin or velocity zeroes those fields; the kind, active flag and remaining life are
   * written last.
   */
  private static void initParticle(int[] nodes, Vec3 origin, Vec3 delta, int kind, int active, int life) 
  {
    Vec3 source = origin;
    int[] particle = nodes;
    
    if( source == null )
    {
      particle[ IDX_X ] = 0;
      particle[ IDX_Y ] = 0;
      particle[ IDX_Z ] = 0;
    }
    else
    {
      particle[ IDX_X ] = source.x;
      particle[ IDX_Y ] = source.y;
      particle[ IDX_Z ] = source.z;
    }
    
    source = delta;
    particle   = nodes;
    Vec3 velocity = source;
    
    if( velocity == null )
    {
      particle[ IDX_VX ] = 0;
      particle[ IDX_VY ] = 0;
      particle[ IDX_VZ ] = 0;
    }
    else
    {
      particle[ IDX_VX ] = velocity.x;
      particle[ IDX_VY ] = velocity.y;
      particle[ IDX_VZ ] = velocity.z;
    }
    
    nodes[ IDX_STATE  ] = kind;
    nodes[ IDX_ACTIVE ] = active;
    nodes[ IDX_LIFE   ] = life;
  }
  
  /**
   * Each spark row holds the remaining frames in column 0, the start point in 1 to 3 and the end
   * point in 4 to 6.
   */
  private static int[][] sparks = new int[ 0x0F ][ 7  ];
  
  private static int spread = 200;
  
  static void renderSparks()
  {
    if( sparks != null )
    {
      for( int i = 0; i < sparks.length; i++ )
      {
        int[] sparkL;
        
        if( ( sparkL = sparks[ i ] ) != null && sparkL[ 0 ] > 0 )
        {
          GameMain.renderBillboard( sparkL[ 1 ], sparkL[ 2 ], sparkL[ 3 ], sparkL[ 4 ], sparkL[ 5 ], sparkL[ 6 ], 50 );
        }
      }
    }
  }
  
  public static void initParticles( int kind )
  {
    // Runs only while particles is null, so later calls keep the existing pools. The kind argument
    // is reused as the loop counter, so its value is ignored.
    if( particles == null )
    {
      wind = 0;
      
      for( particles = new int[ 0x06 ][ FIELD_COUNT ], kind = 0; kind < 0x06; kind++ )
      {
        initParticle( particles[ kind ], null, null, 0, 0, 0 );
      }
      
      for( puffs = new int[ 0x02 ][ FIELD_COUNT ], kind = 0; kind < 0x02; kind++ )
      {
        initParticle( puffs[ kind ], null, null, 0, 0, 0 );
      }
      
      puffCount = 0;
    }
  }
  
  public static void spawnPuff( Vec3 origin, int flag )
  {
    // Only two puff slots exist; once both are used, further calls return at once.
    if( puffCount >= 0x02 ) return;
    
    initParticle( puffs[ puffCount++ ], origin, null, 10, 1, 0 );
  }
  
  public static void spawnParticle( Vec3 origin, int kind )
  {
    emitAt( origin, null, kind );
  }
  
  public static void emitAt(Vec3 origin, Vec3 delta, int offset)
  {
    // Takes the first inactive particle; when all six are active the emission is dropped.
    for (int j = 0; j < particles.length; j++)
      if (particles[j][IDX_ACTIVE] == 0)
      {
        initParticle(particles[j], origin, delta, offset, 1, particleParams[offset][8]);

        break;
      }
  }

  public static void burst(Vec3 origin, int radius, int count, int offset)
  {
    Vec3 local1 = GameMain.obtainBlankVector3();
    Vec3 local2 = GameMain.obtainBlankVector3();

    int cX = origin.x;
    int cY = origin.y;
    int cZ = origin.z;

    for (int n = 0; n < count; n++)
    {
      // Each emission lands at a random point inside a cube of half-width radius around origin.
      local1.set( cX + GameMain.randomRange(-radius, radius), cY + GameMain.randomRange(-radius, radius), cZ + GameMain.randomRange(-radius, radius));

      switch (offset)
      {
      // Kinds 11 to 13 get a random horizontal drift of ±100 and an upward y of 10 to 100; other
      // kinds stay still.
      case 11:
      case 12:
      case 13:
        local2.set(GameMain.randomRange(-100, 100), GameMain.randomRange( 10, 100), GameMain.randomRange(-100, 100));
        break;
      default:
        local2.set(0, 0, 0);
      }

      emitAt( local1, local2, offset );
    }

    // Pooled vectors are released in the reverse order of obtaining them.
    GameMain.releaseVector3( local2 );
    GameMain.releaseVector3( local1 );
  }

  public static void updateParticles(int dt)
  {
    int[][] particleStore = particles;
    for (int i = 0; i < particleStore.length; i++)
      if (particleStore[i][IDX_ACTIVE] == 1)
      {
        int[] p = particleStore[i];
        
        int step = dt; int[] cur = p;
        
        if (p[IDX_ACTIVE] != 0)
        {
          // Position advances by one velocity step per call whenever dt is positive; the step is
          // not multiplied by dt.
          if (step > 0)
          {
        	int[] src = cur;
            
        	cur[IDX_X] += src[IDX_VX]; src[IDX_Y] += src[IDX_VY]; src[IDX_Z] += src[IDX_VZ];
          }

          // While life remains, it counts down by dt and y rises by dt. Reaching zero or below
          // resets the whole row to inactive.
          if (cur[IDX_LIFE] > 0)
          {
        	cur[IDX_LIFE] -= step;
            cur[IDX_Y] += step;
            if (cur[IDX_LIFE] <= 0)
            {
              initParticle(cur, null, null, 0, 0, 0);
            }
          }

          // Kind 7 switches to kind 4 once its life drops under 300, so it is drawn with kind 4's
          // parameters after that.
          if ((cur[IDX_STATE] == 7) && (cur[IDX_LIFE] < 300))
          {
            cur[IDX_STATE] = 4;
          }
        }
      }
  }

  public static void clearParticles()
  {
    // Only life and the active flag are zeroed; position, velocity and kind remain in the row.
    for (int i = 0; i < particles.length; i++)
    {
      int[] p;
      (p = particles[i])[IDX_LIFE] = 0; p[IDX_ACTIVE] = 0;
    }
  }

  public static void drawParticles()
  {
    int[][] particleStore = particles;
    for (int j = 0; j < particleStore.length; j++)
    {
      int[] particle = particleStore[j];
      if ((wind == -1) || (particle[IDX_ACTIVE] == 0)) {
        continue;
      }

      tmpPos[0] = particle[IDX_X];
      tmpPos[1] = particle[IDX_Y];
      tmpPos[2] = particle[IDX_Z];

      int offset = particle[IDX_STATE];
      int[] params = particleParams[offset];

      // Cases fall through. Kinds 3 and 5 set params[2] to 2048, then take case 0's size of twice
      // the life. Kinds 2 and 7 set the size to elapsed life plus 300, then run case 9, which adds
      // 100 to params[2] and wraps it to 0 once it exceeds 4096.
      switch (offset)
      {
      case 3:
      case 5:
        params[2] = 2048;
      case 0:
        params[0] = particle[IDX_LIFE] << 1;
        params[1] = params[0];break;
      case 1:
        // Subtraction binds before the shift, so with parameter 8 at 100 and life 60 the size is
        // 300 + (40 << 2) = 460; cases 4 and 6 give 160 for the same numbers.
        params[0] = (300 + (params[8] - particle[IDX_LIFE] << 2));
        params[1] = params[0];break;
      case 2:
      case 7:
        params[0] = (params[8] - particle[IDX_LIFE]);
        params[0] += 300;
        params[1] = params[0];
      case 9:
        params[2] += 100;
        if (params[2] <= 4096)
          break;
        params[2] = 0; break;
      case 4:
      case 6:
        params[2] = 2048;
        params[0] = (params[8] - particle[IDX_LIFE] << 2);
        params[1] = params[0];
        break;
      case 11:
      case 12:
      case 13:
        // Because % keeps the sign of x, the result lies between -4095 and 4095.
        params[2] = (tmpPos[0] << 2) % 4096;
        break;
      case 8:
      case 10:
      }

      // The frame value is always passed with its low bit set.
      WorldRenderer.drawSprite(tmpPos, wind, params, params[9] | 1, null);
    }
  }

  public static void shiftParticles(int dX, int dZ)
  {
    for (int i = 0; i < particles.length; i++)
    {
      // Inactive rows shift too; emitAt overwrites their position when they are reused.
      particles[i][IDX_X] += dX; particles[i][IDX_Z] += dZ;
    }
  }
  public static void clearSparks()
  {
    for (int i = 0; i < sparks.length; i++)
      sparks[i][0] = 0;
  }

  public static void decaySparks()
  {
    for (int i = 0; i < sparks.length; i++)
    {
      int[] sparkL;
  
      if( ( sparkL = sparks[ i ] )[ 0 ] > 0 )
      {
        sparkL[ 0 ] -= 1;
      }
    }
  }
  
  public static void spawnSparks(Vec3 from, Vec3 to)
  {
    // At most three free spark slots are filled per call.
    int j = 3;

    for (int i = 0; i < sparks.length; i++)
    {
      int[] sparkL;
      if( ( sparkL = sparks[ i ] )[ 0 ] == 0)
      {
        // The start and the end get independent ±200 jitter on each axis.
        int dX = GameMain.randomRange(-spread, spread);
        int dY = GameMain.randomRange(-spread, spread);
        int dZ = GameMain.randomRange(-spread, spread);
  
        // A count of 2 keeps the spark drawn until decaySparks has run twice.
        sparkL[ 0 ] = 2;
        sparkL[ 1 ] = from.x + GameMain.randomRange(-spread, spread);
        sparkL[ 2 ] = from.y + GameMain.randomRange(-spread, spread);
        sparkL[ 3 ] = from.z + GameMain.randomRange(-spread, spread);
  
        sparkL[ 4 ] = to.x + dX;
        sparkL[ 5 ] = to.y + dY;
        sparkL[ 6 ] = to.z + dZ;
  
        j--;
  
        if (j == 0)
        {
          break;
        }
      }
    }
  }
  
  public static void shiftSparks( int dX, int dZ )
  {
    for( int i = 0; i < sparks.length; i++ )
    {
      // Only x and z move; the y columns 2 and 5 stay unchanged.
      sparks[ i ][ 1 ] += dX;
      sparks[ i ][ 3 ] += dZ;
      sparks[ i ][ 4 ] += dX;
      sparks[ i ][ 6 ] += dZ;
    }
  }
}
