/*
 * Generates or loads a square byte heightmap, turns it into per-cell tile types, and turns those
 * types into shade codes that pick a blend pattern between neighbouring tiles. applyBumps builds
 * heights from seeded random line cuts, generateTexture2 sorts cells by how uneven their four
 * corners are, and blendTiles writes the shade array; loadHeightmap reads the types from a
 * resource instead. setSize must run first, because every loop uses size and sizeMask, and all
 * neighbour lookups wrap around the edges.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class HeightMap
{
	public byte[] heights;
	public byte[] shade = new byte[128 * 128];
	public int size;
	/**
	 * Wrapping with size-1 as a mask works only when size is a power of two, and size must stay at
	 * or below 128 to fit the arrays.
	 */
	private int sizeMask;
	private int seed;

	public HeightMap()
	{
		heights = new byte[128*128];
	}
	
	public final void loadHeightmap(String heightmapFilename)
	{
		DataInputStream inp = null;
		try
		{
			inp = new DataInputStream(this.getClass().getResourceAsStream(heightmapFilename));
			// The first byte holds the side length minus one and the second byte is skipped; after
			// them come size*size tile types, row by row.
			int m = inp.read()+1;
			inp.read();
			if (m != this.size)
			{
				System.out.println("ERROR> Texture size doesn't match heightmap size");
				return;
			}
			byte[] tex = new byte[m*m];
			for (int y=0; y<m; y++) for (int x=0; x<m; x++)
				tex[x+y*m] = (byte)inp.read();
			blendTiles(tex);
		} catch (IOException e) { e.printStackTrace(); }
		finally
		{
			try { inp.close(); } catch (Exception e) {}
		}
		System.gc();
	}

	public final void setSize(int texSize, int seed)
	{
		size = texSize;
		this.seed = seed;
		sizeMask = size-1;
	}
	
	public final void generateTexture2()
	{
		new StringBuffer().append("generateTexture() ").append(size * size).append("b needed").toString();
		byte[] tex = new byte[size*size];
		
		GameMain.sleep(10000L);

		new StringBuffer().append("Allocated ").append(size * size).append(" bytes").toString();
		
		int d0 = 0, d1 = 0, d2 = 0, d3 = 0;
		int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
		
		for (int y = 0; y < this.size; y++)
			for (int x = 0; x < this.size; x++)
			{
				int a = (this.heights[(x) + (y) * size] & 255);
				int b = (this.heights[(x+1 & sizeMask) + (y) * size] & 255);
				int c = (this.heights[(x+1 & sizeMask) + (y+1 & sizeMask) * size] & 255);
				int d = (this.heights[(x) + (y+1 & sizeMask) * size] & 255);
				
				// tile type from the height range of the four corners
				int val;
				// Example: corners 10, 12, 30 and 11 span 20, giving type 2; a span of 8 gives 1,
				// and a span of 5 or less gives 0.
				if ((val = GameMain.maxOfFour(a, b, c, d) - GameMain.minOfFour(a, b, c, d)) > 15) 
					val = 2;
				else if (val > 5) 
					val = 1;
				else 
					val = 0;

				tex[x+y * this.size] = (byte)val;
			}
		
		this.blendTiles(tex);
		System.gc();
	}

	private void blendTiles(byte[] tex)
	{
		int i0 = 0, i1 = 0, i2 = 0, i3 = 0, i4 = 0, i5 = 0, i6 = 0, i7 = 0;
		
		try
		{
			for (int y = 0; y < this.size; y++)
				for (int x = 0; x < this.size; x++)
				{
					int a;
					// A type 0 cell always gets shade 0; any other cell is shaded from its eight
					// wrapped neighbours.
					if ((a = (int)(tex[x+y * this.size] & 255)) == 0) 
						shade[x+y * this.size] = 0;
					else 
					{
						int b = a;
						int c = a;
						int d = a;
						int e = a;
	
						// minimum of each corner's neighbourhood (wrapping at the edges)
						byte f = tex[(x+(this.size-1) & this.sizeMask) + 
						    (y+(this.size-1) & this.sizeMask) * this.size];
						int g; int h = g = Math.min(a, (int)f);
						
						byte j = tex[x+(y+(this.size-1) & this.sizeMask) * this.size]; 
						f = j;
						int k; int l = k = Math.min(h, (int)f);
						f = j;
						int m; int n = m = Math.min(b, (int)f);
						
						byte o = tex[(x+1 & this.sizeMask) + 
						    (y+(this.size-1) & this.sizeMask) * this.size]; 
						f = o;
						int p; int q = p = Math.min(n, (int)f);
						
						byte r = tex[(x+1 & this.sizeMask) + (y) * 
						    this.size]; 
						f = r;
						int s; int t = s = Math.min(q, (int)f);
						f = r;
						int u; int v = u = Math.min(c, (int)f);
						
						byte w = tex[(x+1 & this.sizeMask) + 
						    (y+1 & this.sizeMask) * this.size]; 
						f = w;
						int aa; int bb = aa = Math.min(v, (int)f);
						
						byte cc = tex[x+(y+1 & this.sizeMask) * this.size]; 
						f = cc;
						int dd; int ee = dd = Math.min(d, (int)f);
						f = cc;
						int ff; int gg = ff = Math.min(bb, (int)f);
						
						byte hh = tex[(x+(this.size-1) & this.sizeMask) + 
						    (y+1 & this.sizeMask) * this.size]; 
						f = hh;
						int ii; int jj = ii = Math.min(ee, (int)f);
						
						byte kk = tex[(x+(this.size-1) & this.sizeMask) + 
						    (y) * this.size]; 
						f = kk;
						int mm; int nn = mm = Math.min(l, (int)f);
						f = kk;
						int oo; int pp = oo = Math.min(jj, (int)f);
						
						// nn, t, ff and pp are the minima at the corners toward (-x,-y), (+x,-y),
						// (+x,+y) and (-x,+y); when all four agree, the cell gets pattern 0 of
						// that level.
						if ((nn == t) && (nn == ff) && (nn == pp)) 
							shade[x+y * this.size] = (byte)(nn * 15);
						else 
						{
							int qq = 0;
							
							// rr ends as the lowest corner value, capped at 2, and ss as the
							// number of corners equal to it; a corner below rr restarts the count
							// at one.
							int rr = 2;
							int ss = 0;
							if (nn <= rr) {
								if (nn == rr) ss++; else
									ss = 1;
								rr = nn;
							}
							if (t <= rr) {
								if (t == rr) ss++; else
									ss = 1;
								rr = t;
							}
							if (ff <= rr) {
								if (ff == rr) ss++; else
									ss = 1;
								rr = ff;
							}
							if (pp <= rr) {
								if (pp == rr) ss++; else
									ss = 1;
								rr = pp;
							}
							
							// The pattern is 1–4 for one low corner, 5–8 for two adjacent low
							// corners, 9–10 for two diagonal ones, and 11–14 to name the one
							// corner that is not low.
							if (ss == 1)
							{
								if (nn == rr) { qq = 1; } else 
									if (t == rr) { qq = 2; } else
										if (ff == rr) { qq = 3; } else 
											if (pp == rr) { qq = 4; }
							} else if (ss == 2)
							{
								if ((nn == rr) && (t == rr)) { qq = 5; } else 
									if ((t == rr) && (ff == rr)) { qq = 6; } else 
										if ((ff == rr) && (pp == rr)) { qq = 7; } else 
											if ((pp == rr) && (nn == rr)) { qq = 8; } else 
												if ((nn == rr) && (ff == rr)) { qq = 9; } else 
													if ((t == rr) && (pp == rr)) { qq = 10; }	
							} else if (ss == 3)
							{
								if (ff != rr) { qq = 11; } else 
									if (pp != rr) { qq = 12; } else 
										if (nn != rr) { qq = 13; } else
											if (t != rr) { qq = 14; } 
							}

							// Codes run in blocks of 15 per level: corners 1, 2, 2, 2 give rr 1,
							// ss 1, qq 1, and so shade 1 + 15 = 16.
							this.shade[x+y * this.size] = (byte)(qq + rr * 15);
						}}
				}
		} catch (ArrayIndexOutOfBoundsException oops)
		{
			;
		}
	}
	
	public final void applyBumps(int bumps, float height1, float height2)
	{
		for (int i = 0; i < this.size*this.size; i++) this.heights[i] = 0x00;
		for (int bump = 0; bump < bumps; bump++)
		{
			int shapeX0 = this.nextRandom(this.size);
			int shapeY0 = this.nextRandom(this.size);
			int shapeX1 = this.nextRandom(this.size);
			int shapeY1 = this.nextRandom(this.size);
			int dx = shapeX1 - shapeX0;
			int dy = shapeY1 - shapeY0;
			// Bump height falls linearly as bumps are added: with 100 bumps and height2 of 9, the
			// first bump raises by 9, bump 50 by 5 and the last by 1.
			int h = (int)(1.0f + (height2 - 1.0f) * ((float)(bumps - bump) / bumps));
			// raise everything on one side of the random line
			for (int y = 0; y < this.size; y++)
				for (int x = 0; x < this.size; x++)
					if (dx * (y-shapeY0) - (x-shapeX0)*dy > 0) {
						int i; if ((i = (int)(this.heights[x+y * this.size] & 255) + h) > 255) i = 255;
						this.heights[x+y * this.size] = (byte)i;
					}
			
			// Every eighth bump the map is roughened and then smoothed, so later cuts are added to
			// a softened surface.
			if ((bump & 7) == 7)
			{
				float blur = 0.15f;
				int range = 16;
				for (int i = 0; i < this.size*this.size; i++)
				{
					// nextRandom(16) gives 0 to 16, so each cell keeps 85% of its height plus
					// noise of at most 1.2, clamped to 0..255.
					int v; if ((v = (int)(blur * (nextRandom(range) - range/2) + (1-blur) * (int)(this.heights[i] & 255))) < 0) v = 0; else 
						if (v > 255) v = 255;
					this.heights[i] = (byte)v;
				}
				float smooth = 0.3f;
				for (int y = 0; y < this.size; y++)
				{
					int pos = y*this.size;
					// Each row is filtered left to right, each cell becoming 0.3 of the previous
					// output plus 0.7 of itself; the filter starts from the row's last cell, so
					// the seam wraps. The columns then repeat this from top to bottom.
					int i = (int)(this.heights[pos+this.size-1] & 255);
					for (int x = 0; x < this.size; x++)
					{
						int v = (int)(smooth * i + (1-smooth) * (int)(this.heights[pos+x] & 255));
						this.heights[pos+x] = (byte)v;
						i = v;
					}
				}
				for (int x = 0; x < this.size; x++)
				{
					int iy = (int)(this.heights[x+(this.size-1) * this.size] & 255);
					for (int y = 0; y < this.size; y++)
					{
						int v = (int)(smooth * iy + (1-smooth) * 
							(int)(this.heights[x+y * this.size] & 255));
						this.heights[x+y * this.size] = (byte)v;
						iy = v;
					}
				}				
			}
		}
		
		int cutOffLevel = 4;
		int min = 255;
		int max = 0;
		for (int i = 0; i < this.size*this.size; 
			i++) { 
			int h; if ((h = (int)(this.heights[i] & 255)) < min) min = h; 
			if (h > max) max = h; 
		}
		// Heights at or below the minimum plus 4 become 0, and the maximum maps to about 255: a
		// minimum of 10 and a maximum of 140 give a scale of 255/126, so 14 maps to 0 and 140 to
		// 255.
		min += cutOffLevel;
		float scale = 255 / (float)(max - min);
		for (int i = 0; i < this.size * this.size; i++)
		{ int v = (int)(((float)(int)(this.heights[i] & 255) - min) * scale); 
			if (v < 0) v = 0; this.heights[i] = (byte)v; }
	}
	
	// linear congruential generator scaled to [0, range]
	private int nextRandom(int range) { return (int)((long)(this.seed = (int)(this.seed * 1103515245L + 12345L & 0x7FFFFFFFL)) * range / 0x7FFFFFFFL); }
}
