/*
 * Drives a tournament screen for a mobile game: it pulls tour data from a server, keeps the
 * player's progress in device record stores, and draws the details of the selected page.
 * syncWithServer first asks for info, and when the server reports a new tour version it fetches
 * the full state through applyState, which rebuilds the parallel page arrays and calls
 * loadProgress. uploadPages then sends local scores, and parseUpdate folds back ratings, rounds,
 * sub-entries and the top three. saveProgress and loadProgress share one binary layout in
 * "KORa_record", while the raw state reply is kept in "KORa_tour" so loadTourRecord can rebuild
 * pages without a connection. paint and most getters index the arrays by selectedIndex, so page
 * data must be loaded before they run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class TourManager
{
	/**
	 * Written as the first byte of every request body built here; 111 fits in the single byte that
	 * writeByte keeps.
	 */
	private static int version=111;
	/**
	 * Each endpoint is the same server URL with a different "a" action parameter; the reply of
	 * each is decoded with ArithmeticCodec before parsing.
	 */
	private String infoUrl=Settings.serverUrl+"?a=i";
	private String tokenUrl=Settings.serverUrl+"?a=t";
	private String updateUrl=Settings.serverUrl+"?a=u";
	private String rankUrl=Settings.serverUrl+"?a=l";
	private String joinUrl=Settings.serverUrl+"?a=j";
	private String changeUrl=Settings.serverUrl+"?a=c";
	private String nameUrl=Settings.serverUrl+"?a=n";
	
	/**
	 * -1 means no tour state has been applied. parseInfo then returns 1, which makes
	 * syncWithServer fetch the full state.
	 */
	private int serverVersion=-1;
	/**
	 * Absolute end of the tour in epoch seconds. Both paint and isExpired compare it with the
	 * current time.
	 */
	private long expiryTime=-1;
	public int pageCount=-1;

	/**
	 * Parallel arrays of length pageCount, filled in reply order by applyState. Entry i of each
	 * array describes the same page.
	 */
	private int pageIds[]=null;
	private int pageLevels[]=null;
	private byte pageImages[][]=null;
	private String pageNames[]=null;
	private int pageRanks[]=null;
	private int pageKinds[]=null;
	private byte pageStreams[][]=null;

	/**
	 * Per-page progress arrays are created by resetPages and sized from pageCount. parseUpdate,
	 * saveProgress and loadProgress walk them by pageScores.length, so they must match the page
	 * arrays.
	 */
	private int pageScores[]=null;
	private int pageRatings[]=null;
	private int pageRounds[]=null;
	private int subIds[][]=null;
	private String subNames[][]=null;

	/**
	 * Hold exactly three slots from resetPages onward. topCount says how many are valid for
	 * saving.
	 */
	private int topScores[]=null;
	private String topNames[]=null;
	
	public int playerPlace=0;
	public int playerPoints= 0;
	
	/**
	 * Index of the page shown and played. nextPage and previousPage keep it in the range 0 to
	 * pageCount-1.
	 */
	private int selectedIndex=0;
	
	private Image frameImage=null;
	private Image arrowImage=null;
	private Image mirroredArrowImage=null;
	private Image activeDotImage=null;
	private Image dotImage=null;
	/**
	 * Pixel nudge of the two arrows. animate bounces it between 0 and 5.99, and direction flips at
	 * each end.
	 */
	private float scrollOffset=0;
	private int scrollDirection=1;
	
	/**
	 * Tour version that the progress arrays belong to. uploadPages refuses to send while it is
	 * negative.
	 */
	private int loadedVersion=-1;

    public int topCount=0;
	/**
	 * Epoch seconds at which the tour time was last read. expiryTime is always rebuilt as
	 * serverTime plus timeOffset.
	 */
	private long serverTime=0;
	private int timeOffset=0;
	
	private String playerName="";
	
	/**
	 * Horizontal position of the scrolling ticker text in paint. animate lowers it each frame.
	 */
	private float textScroll=50;
	private boolean timerEnabled=true;
	
	/**
	 * Smoothed frame time that sets the ticker speed.
	 */
	private float scrollSpeed =0.0f;
	/**
	 * Static so any screen can read the score and banner. Each successful server reply in this
	 * class overwrites them. A negative score makes submitScore skip the request.
	 */
	public static int score=-1;
	public static String bannerText="";
	
	public TourManager()
	{
		try
		{
			// Any IOException while loading these images is only printed, and the images not yet
			// loaded stay null.
			frameImage=Image.createImage(ResourceArchive.open("/images/ob.png"));
			arrowImage=Image.createImage(ResourceArchive.open("/images/arr.png"));
			mirroredArrowImage=GameUtil.mirrorImage(arrowImage);
			activeDotImage=Image.createImage(ResourceArchive.open("/images/fu.png"));
			dotImage=Image.createImage(ResourceArchive.open("/images/e.png"));
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public final void animate(final float dt)
	{
		// Frames slower than half a second are skipped entirely, so a pause or stall does not make
		// the arrows or ticker jump.
		if (dt>0.5f) return;
		
		// The arrows move at 30 pixels per second. For example, dt 0.1 adds 3 pixels while moving
		// outward.
		scrollOffset+=dt * scrollDirection * 30.0f;
		if (scrollOffset>5.99f)
		{
			scrollDirection=-1;
			scrollOffset=5.99f;
		}
		if (scrollOffset<0.0f)
		{
			scrollDirection=1;
			scrollOffset=0.0f;
		}
		// Exponential average that weights the new frame time at one fifth. With a steady dt of
		// 0.05 it settles at 0.05, so the ticker moves 1 pixel per frame.
		scrollSpeed=(4.0f*scrollSpeed+dt)/5.0f;
		textScroll-=scrollSpeed*20.0f;
	}
	
	/**
	 * Return codes: 0 means a new state was fetched, uploaded and stored. 1 means a network, parse
	 * or storage step failed. 2 means the info reply was not OK or unreadable, or it reported the
	 * version already loaded, in which case the timer was refreshed and saved. 3 means the info
	 * directive was above 2.
	 */
	public final int syncWithServer()
	{
		byte data[];

		// The info request sends no body. A missing or empty reply ends the sync before any state
		// changes.
		if ((data=RemoteDataClient.fetchBytes(infoUrl,false))==null || data.length==0) return 1;
		
		//query player data..
		int res;
		
		// parseInfo returning 1 means a full state fetch is needed, either because nothing is
		// loaded yet or because the server version changed.
		if ((res=parseInfo(data))==0)
		{
			return 2;
		}
		else if (res==2)
		{
			return 3;
		}
		
		final ByteArrayOutputStream bos=new ByteArrayOutputStream();
		final DataOutputStream dos=new DataOutputStream(bos);

		try
		{
			dos.writeByte(version);
			// The token request body is the version byte and the device key, encoded with the same
			// codec used for replies.
			dos.writeUTF(Settings.getKey());
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		
		if ((data=RemoteDataClient.fetchBytesWithBody(tokenUrl,false,ArithmeticCodec.encode(bos.toByteArray())))==null || applyState(data,true)==false)
		{
			// If the fresh state cannot be fetched or parsed, the last stored state is reapplied.
			// When that also fails, serverVersion is cleared so the next sync asks for the full
			// state again.
			if (loadTourRecord()==false) serverVersion=-1;
			return 1;
		}
		// applyState's loadProgress has already run resetPages for the new pageCount and
		// serverVersion (uploadPages needs loadedVersion non-negative) and restored the progress
		// saved for this tour version.
		// A failed upload or a failed store leaves the reply unsaved, so serverVersion is cleared
		// and local progress is reloaded instead of keeping server data that was never persisted.
		if (uploadPages()>0 || saveTourRecord(data)==false)
		{
			serverVersion=-1;
			loadProgress();
			return 1;
		}
	
		return 0;
	}
	
	/**
	 * Returns 0 for a bad or unreadable reply and also when the version matches. It returns 1 when
	 * a full fetch is needed and 2 for a directive above 2. The caller maps these to its own
	 * codes.
	 */
	private int parseInfo(final byte data[])
	{
		try
		{
			final byte result[]=ArithmeticCodec.decode(data);
			final DataInputStream dis=null;
			final ByteArrayInputStream bis=null;
		
			final ByteArrayInputStream bis2=new ByteArrayInputStream(result);
			final DataInputStream dis2=new DataInputStream(bis2);
		
			if (Settings.readString(dis2).compareTo("OK")!=0)
			{
				return 0;
			}
			
			//read directive..
			final int directive=dis2.readInt();
			if (directive>2)
			{
				return 2;
			}
			
			//current version..
			if (serverVersion<0)
			{
				return 1;
			}

			boolean result2=false;
			if (dis2.readInt()!=serverVersion)
			{
				result2=true;
			}
			
			if (result2==false)
			{
				// The timer int is the number of seconds left. serverTime is set to now plus
				// timerInt minus timeOffset, so expiryTime comes out as now plus timerInt. For
				// example, 3600 left with timeOffset 600 gives serverTime now+3000 and expiry
				// now+3600.
				final int timerInt=dis2.readInt();
				serverTime=new Date().getTime()/1000;
				serverTime+=timerInt-timeOffset;
				expiryTime=serverTime+timeOffset;
						
				timerEnabled=dis2.readByte()!=0;	
				
				// The refreshed serverTime and timer flag are persisted with the rest of the
				// progress, so loadProgress can rebuild expiryTime later.
				saveProgress();		
			}
			
			if (result2) return 1;
			
			
		}
		catch (final IOException eiv)
		{
			return 0;
		}			
		
		return 0;
	}
	
	/**
	 * Parses a full state reply in this order: OK string, version, seconds remaining, player name,
	 * timer flag, page count byte, then id, level, rank, kind, stream, name and image for each
	 * page, then score and banner. updateTime is false when replaying the stored copy, so the
	 * saved serverTime from loadProgress decides expiry instead of the current clock.
	 */
	private boolean applyState(final byte data[],final boolean updateTime)
	{
		try
		{
			final byte result[]=ArithmeticCodec.decode(data);
			final DataInputStream dis=null;
			final ByteArrayInputStream bis=null;
			
			
			final ByteArrayInputStream bis2=new ByteArrayInputStream(result);
			final DataInputStream dis2=new DataInputStream(bis2);
		
			if (Settings.readString(dis2).compareTo("OK")!=0)
			{
				return false;
			}
			
		
			
			serverVersion=dis2.readInt();
			// timeOffset is read as the seconds still left in the tour. With updateTime set, the
			// expiry becomes now plus that value.
			timeOffset=dis2.readInt();

			if (updateTime)
			{
				serverTime=new Date().getTime()/1000;
				expiryTime=serverTime+timeOffset;
			}
			
			playerName=Settings.readString(dis2);
			
			timerEnabled=dis2.readByte()!=0;	
			
			//read list of pages..
			pageCount=dis2.readByte();
			
			pageIds=new int[pageCount];
			pageLevels=new int[pageCount];
			pageImages=new byte[pageCount][];
			pageNames=new String[pageCount];
			pageRanks=new int[pageCount];
			pageKinds=new int[pageCount];
			pageStreams=new byte[pageCount][];
			
			
			for (int i=0;i<pageCount;i++)
			{
				pageIds[i]=dis2.readInt();
				pageLevels[i]=dis2.readByte();
				pageRanks[i]=dis2.readByte();
				pageKinds[i]=dis2.readByte();
				// readLength rejects a stream length that is negative or larger than the bytes
				// still unread, before the buffer is allocated.
				final int length2=readLength(dis2,1);
				pageStreams[i]=new byte[length2];
				dis2.read(pageStreams[i]);
				pageNames[i]=Settings.readString(dis2);
				final int imageLength=readLength(dis2,1);
				pageImages[i]=new byte[imageLength];
				dis2.read(pageImages[i]);
				
			}
			
			score=dis2.readInt();
			
			bannerText=Settings.readString(dis2);
			
			// loadProgress must run after the page arrays exist. It resets the progress arrays to
			// pageCount and restores saved progress only when the stored version equals the new
			// serverVersion.
			loadProgress();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return false;
		}			
		
		return true;
	}
	
	public final int submitScore()
	{
		// A negative score is treated as having nothing to submit, and no request is made.
		if (score<0) return 1;
			
		final ByteArrayOutputStream bos=new ByteArrayOutputStream();
		final DataOutputStream dos=new DataOutputStream(bos);

		try
		{
			dos.writeByte(version);
			dos.writeUTF(Settings.getKey());
			dos.writeInt(score);
			
			byte data[];
			
			// The body is the version byte, the device key and the score. An OK reply returns the
			// updated score and banner.
			if ((data=RemoteDataClient.fetchBytesWithBody(rankUrl,false,ArithmeticCodec.encode(bos.toByteArray())))==null || data.length==0) return 1;
			
			{		
				final byte result[]=ArithmeticCodec.decode(data);
				final DataInputStream dis=null;
				final ByteArrayInputStream bis=null;
				
				final ByteArrayInputStream bis2=new ByteArrayInputStream(result);
				final DataInputStream dis2=new DataInputStream(bis2);
		
				if (Settings.readString(dis2).compareTo("OK")!=0)
				{
					return 1;
				}
		
				score=dis2.readInt();
				bannerText=Settings.readString(dis2);
				
				return 0;
			}
		}
		catch (final IOException eiv)
		{
			eiv.printStackTrace();
		}
		
		return 1;
	}
	
	/**
	 * Returns 1 when no reply arrives and 100 when the reply is not OK or cannot be read. A result
	 * byte of 1 or 2 is returned before the score and banner are read. Any other result byte is
	 * returned after score and bannerText are updated.
	 */
	public final int joinTour(final String uname,final String pass)
	{
		final ByteArrayOutputStream bos=new ByteArrayOutputStream();
		final DataOutputStream dos=new DataOutputStream(bos);

		try
		{
			dos.writeByte(version);
			dos.writeUTF(Settings.getKey());
			dos.writeUTF(uname);
			dos.writeUTF(pass);
			
			byte data[];
			
			if ((data=RemoteDataClient.fetchBytesWithBody(joinUrl,false,ArithmeticCodec.encode(bos.toByteArray())))==null || data.length==0) return 1;
			
			{		
				final byte result[]=ArithmeticCodec.decode(data);
				final DataInputStream dis=null;
				final ByteArrayInputStream bis=null;
				
				final ByteArrayInputStream bis2=new ByteArrayInputStream(result);
				final DataInputStream dis2=new DataInputStream(bis2);
		
				if (Settings.readString(dis2).compareTo("OK")!=0)
				{
					return 100;
				}
		
				final byte res=dis2.readByte();
				
				if (res==1||res==2)
				{
					return res;
				} 
				
				score=dis2.readInt();
				bannerText=Settings.readString(dis2);
				return res;
			}
		}
		catch (final IOException eiv)
		{
			eiv.printStackTrace();
		}
		
		return 100;
	}

	/**
	 * Same body layout and return codes as joinTour, but it is sent to the change action URL.
	 */
	public final int login(final String uname,final String pass)
	{
		final ByteArrayOutputStream bos=new ByteArrayOutputStream();
		final DataOutputStream dos=new DataOutputStream(bos);

		try
		{
			dos.writeByte(version);
			dos.writeUTF(Settings.getKey());
			dos.writeUTF(uname);
			dos.writeUTF(pass);
			
			byte data[];
			
			if ((data=RemoteDataClient.fetchBytesWithBody(changeUrl,false,ArithmeticCodec.encode(bos.toByteArray())))==null || data.length==0) return 1;
			
			{		
				final byte result[]=ArithmeticCodec.decode(data);
				final DataInputStream dis=null;
				final ByteArrayInputStream bis=null;
				
				final ByteArrayInputStream bis2=new ByteArrayInputStream(result);
				final DataInputStream dis2=new DataInputStream(bis2);
		
				if (Settings.readString(dis2).compareTo("OK")!=0)
				{
					return 100;
				}
		
				final byte res=dis2.readByte();
				
				if (res==1||res==2)
				{
					return res;
				} 
				
				score=dis2.readInt();
				bannerText=Settings.readString(dis2);
				return res;
			}
		}
		catch (final IOException eiv)
		{
			eiv.printStackTrace();
		}
		
		return 100;
	}

	/**
	 * Same request layout as joinTour, sent to the name action URL. Only a result byte of 1 skips
	 * reading the score and banner.
	 */
	public final int changeName(final String uname,final String pass)
	{
		final ByteArrayOutputStream bos=new ByteArrayOutputStream();
		final DataOutputStream dos=new DataOutputStream(bos);

		try
		{
			dos.writeByte(version);
			dos.writeUTF(Settings.getKey());
			dos.writeUTF(uname);
			dos.writeUTF(pass);
			
			byte data[];
			
			if ((data=RemoteDataClient.fetchBytesWithBody(nameUrl,false,ArithmeticCodec.encode(bos.toByteArray())))==null || data.length==0) return 1;
			
			{		
				final byte result[]=ArithmeticCodec.decode(data);
				final DataInputStream dis=null;
				final ByteArrayInputStream bis=null;
				
				final ByteArrayInputStream bis2=new ByteArrayInputStream(result);
				final DataInputStream dis2=new DataInputStream(bis2);
		
				if (Settings.readString(dis2).compareTo("OK")!=0)
				{
					return 100;
				}
		
				final byte res=dis2.readByte();
				
				if (res==1)
				{
					return res;
				} 
				
				score=dis2.readInt();
				bannerText=Settings.readString(dis2);
				
				return res;
			}
		}
		catch (final IOException eiv)
		{
			eiv.printStackTrace();
		}
		
		return 100;
	}
	
	/**
	 * Returns 3 without any request when no progress version is loaded. Otherwise it returns
	 * parseUpdate's code. The body is the version byte, the key, the player id, the loaded
	 * version, the page count as a byte, and an id and score pair for each page.
	 */
	public final int uploadPages()
	{
		if (loadedVersion<0) return 3;
		
		final ByteArrayOutputStream bos=new ByteArrayOutputStream();
		final DataOutputStream dos=new DataOutputStream(bos);

		try
		{
			dos.writeByte(version);
			dos.writeUTF(Settings.getKey());
			
			dos.writeUTF(Settings.playerId);
			
			dos.writeInt(loadedVersion);
			
			dos.writeByte(pageScores.length);
			
			for (int i=0;i<pageScores.length;i++)
			{
				dos.writeInt(pageIds[i]);
				dos.writeInt(pageScores[i]);
			}
		}
		catch (final IOException eiv)
		{
			eiv.printStackTrace();
		}
		
		// A null reply from the request reaches parseUpdate, which reports it as 1.
		return parseUpdate(RemoteDataClient.fetchBytesWithBody(updateUrl,false,ArithmeticCodec.encode(bos.toByteArray())));
	}
	
	/**
	 * Returns 0 after applying and saving the update. It returns 1 for a missing, not-OK or
	 * unreadable reply, or when saving fails, and 2 when the directive byte is not 123. Fields
	 * read before a failure keep their new values.
	 */
	private int parseUpdate(final byte data[])
	{
		if (data==null || data.length==0) return 1;
		
		final byte result[]=ArithmeticCodec.decode(data);

		try
		{
			final DataInputStream dis=null;
			final ByteArrayInputStream bis=null;
		
			final ByteArrayInputStream bis2=new ByteArrayInputStream(result);
			final DataInputStream dis2=new DataInputStream(bis2);
		
			if (Settings.readString(dis2).compareTo("OK")!=0)
			{
				return 1;
			}
			
			//read directive..
			if (dis2.readByte()!=123)
			{
				return 2;
			}
			
			final int timerInt=dis2.readInt();
			serverTime=new Date().getTime()/1000;
			// Same timing rule as parseInfo: expiryTime ends up as now plus the seconds reported
			// in this reply.
			serverTime+=timerInt-timeOffset;
			expiryTime=serverTime+timeOffset;
			
			timerEnabled=dis2.readByte()!=0;	
	
			playerName=Settings.readString(dis2);
			
			score=dis2.readInt();
			bannerText=Settings.readString(dis2);
			
			// Sub-entries and the top three name players by a 1-based index into this name table
			// rather than repeating strings.
			final int nameCount=readLength(dis2,1);
			final String names[]=new String[nameCount];

			for (int i=0;i<names.length;i++)
			{
				names[i]=Settings.readString(dis2);
			}
			
			
			// The server sends one block per local page in the order that uploadPages sent them.
			for (int i=0;i<pageScores.length;i++)
			{
				pageScores[i]=dis2.readInt();
				
				pageRatings[i]=dis2.readInt();
				pageRounds[i]=dis2.readInt();
				
				// Each sub-entry takes at least two ints, a name index and an id, so a unit of 8
				// bytes caps the count. For example, 40 unread bytes allow at most 5 entries.
				final int subCount=readLength(dis2,8);
				
				subIds[i]=new int[subCount];
				subNames[i]=new String[subCount];
				
				for (int ii=0;ii<subCount;ii++)
				{
					subNames[i][ii]=readName(dis2,names);
					subIds[i][ii]=dis2.readInt();
				}
			}
			playerPoints=dis2.readInt();
			playerPlace=dis2.readInt();
			
			topCount=0;
			// Each slot that fails to read is filled with an empty name and zero. topCount is
			// raised either way, so after the loop it is always 3.
			for (int i=0;i<3;i++)
			{
				try
				{
					topNames[i]=readName(dis2,names);
					topScores[i]=dis2.readInt();
					
					++topCount;
				}
				catch (final IOException e)
				{
					topNames[i]="";
					topScores[i]=0;
					++topCount;
				}
			}

			if (saveProgress()==false)
			{
				return 1;
			}		
		}
		catch (final IOException eiv)
		{
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Reads an int count and accepts it only if it lies between 0 and the unread byte count
	 * divided by unit. Otherwise it throws IOException so the caller's failure path runs.
	 */
	private static int readLength(final DataInputStream in,final int unit) throws IOException
	{
		final int length=in.readInt();
		if (length<0 || length>in.available()/unit) throw new IOException();
		return length;
	}
	
	private static String readName(final DataInputStream in,final String names[]) throws IOException
	{
		// Stored indexes start at 1. For example, an index of 1 returns names[0], and 0 or
		// anything past the table throws IOException.
		final int index=in.readInt()-1;
		if (index<0 || index>=names.length) throw new IOException();
		return names[index];
	}
	
	/**
	 * Keeps the encoded state reply as record 1 of "KORa_tour" for loadTourRecord. The result of
	 * the saveProgress call inside it does not change the returned value.
	 */
	private boolean saveTourRecord(final byte data[])
	{
		RecordStore recordStore=null;
		
		try
		{
			recordStore=RecordStore.openRecordStore("KORa_tour",true,RecordStore.AUTHMODE_PRIVATE,false);
			
			try
			{
				// setRecord throws InvalidRecordIDException when the record does not exist yet. In
				// that case the store is empty, so addRecord creates the first record with id 1,
				// and the following setRecord writes the same bytes again.
				recordStore.setRecord(1,data,0,data.length);
			}
			catch (final InvalidRecordIDException naErr)
			{
				recordStore.addRecord(data,0,data.length);
				recordStore.setRecord(1,data,0,data.length);
			}
			
			saveProgress();
		}
		catch (final RecordStoreException e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (recordStore!=null) recordStore.closeRecordStore();	
			}
			catch (final RecordStoreException e)
			{
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * The write order here is the exact layout that loadProgress reads back, so any field added or
	 * moved must change both methods together. The bytes are encoded with ArithmeticCodec before
	 * they are stored.
	 */
	private boolean saveProgress()
	{
		RecordStore recordStore=null;
		final ByteArrayOutputStream bos=new ByteArrayOutputStream();
		final DataOutputStream dis=new DataOutputStream(bos);

		try
		{
			recordStore=RecordStore.openRecordStore("KORa_record",true,RecordStore.AUTHMODE_PRIVATE,false);
			try
			{
				dis.writeInt(serverVersion);
				for (int i=0;i<pageScores.length;i++)
				{
					dis.writeInt(pageScores[i]);
				}
				
				for (int i=0;i<pageRatings.length;i++)
				{
					dis.writeInt(pageRatings[i]);
					dis.writeInt(pageRounds[i]);
					
					dis.writeInt(subIds[i].length);
					
					for (int ii=0;ii<subIds[i].length;ii++)
					{
						dis.writeInt(subIds[i][ii]);
						dis.writeUTF(subNames[i][ii]);
					}
				}
				// The count is written as one byte and bounds the loop, so only valid top slots
				// are stored.
				dis.writeByte(topCount);
				for (int i=0;i<topCount;i++)
				{
					dis.writeInt(topScores[i]);
					dis.writeUTF(topNames[i]);
				}
				dis.writeInt(playerPoints);
				dis.writeInt(playerPlace);
				
				dis.writeLong(serverTime);
				dis.writeBoolean(timerEnabled);
				
				dis.writeUTF(playerName);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				return false;
			}
			final byte data[]=ArithmeticCodec.encode(bos.toByteArray());
			try
			{
				recordStore.setRecord(1,data,0,data.length);
			}
			catch (final InvalidRecordIDException naErr)
			{
				recordStore.addRecord(data,0,data.length);
				recordStore.setRecord(1,data,0,data.length);
			}			
		}
		catch (final RecordStoreException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if (recordStore!=null) recordStore.closeRecordStore();
				dis.close();
			}
			catch (final RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
			catch (final RecordStoreException e)
			{
				e.printStackTrace();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
			catch (final NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Empties all progress for the current pageCount: zero scores, ratings and rounds, no
	 * sub-entries, three blank top slots, and zero points and place. It ties the arrays to
	 * serverVersion through loadedVersion.
	 */
	private void resetPages()
	{
		pageScores=new int[pageCount];
		for (int i=0;i<pageCount;i++)
			pageScores[i]=0;
		
		pageRatings=new int[pageCount];
		for (int i=0;i<pageCount;i++)
			pageRatings[i]=0;
		
		pageRounds=new int[pageCount];
		for (int i=0;i<pageCount;i++)
			pageRounds[i]=0;
		
		topCount=0;
		subIds=new int[pageCount][];
		subNames=new String[pageCount][];
		
		for (int i=0;i<pageCount;i++)
		{
			subIds[i]=new int[0];
			subNames[i]=new String[0];
		}
		
		topScores=new int[3];
		topNames=new String[3];
		
		playerPoints=0;
		playerPlace=0;
		
		loadedVersion=serverVersion;		
	}
	
	/**
	 * Always starts from resetPages, so a missing store, an unreadable record or a saved version
	 * that differs from serverVersion all leave blank progress. A read that fails partway keeps
	 * the values read before the failure.
	 */
	private void loadProgress()
	{
		RecordStore recordStore=null;
		byte data[]=null;
		DataInputStream dis=null;
		
		resetPages();

		try
		{
			// The store is opened without creating it. When it does not exist the open throws, and
			// the empty catch below leaves the reset state.
			recordStore=RecordStore.openRecordStore("KORa_record",false,RecordStore.AUTHMODE_PRIVATE,false);
			try
			{
				data=ArithmeticCodec.decode(recordStore.getRecord(1));

				final ByteArrayInputStream bis=new ByteArrayInputStream(data);
				dis=new DataInputStream(bis);
				
				loadedVersion=dis.readInt();
				
				// Progress saved for an earlier tour version is dropped. The arrays stay reset and
				// are marked as belonging to the current version.
				if (loadedVersion!=serverVersion)
				{
					loadedVersion=serverVersion;
					return;
				}
				
				for (int i=0;i<pageScores.length;i++)
				{
					pageScores[i]=dis.readInt();
				}
				
				for (int i=0;i<pageRatings.length;i++)
				{
					pageRatings[i]=dis.readInt();
					pageRounds[i]=dis.readInt();
					
					final int count=dis.readInt();
					subIds[i]=new int[count];
					subNames[i]=new String[count];
					
					for (int ii=0;ii<count;ii++)
					{
						subIds[i][ii]=dis.readInt();
						subNames[i][ii]=dis.readUTF();
					}
				}
				topCount=dis.readByte();
				for (int i=0;i<topCount;i++)
				{
					topScores[i]=dis.readInt();
					topNames[i]=dis.readUTF();
				}
				playerPoints=dis.readInt();
				playerPlace=dis.readInt();
					
				serverTime=dis.readLong();
				// Expiry is rebuilt from the saved read time plus the seconds left at that time.
				// For example, a saved serverTime T and a timeOffset of 600 give T+600.
				expiryTime=serverTime+timeOffset;
				
				timerEnabled=dis.readBoolean();
				
				playerName=dis.readUTF();
				
			}
			catch (final IOException naErr)
			{
				return;
			}
		}
		catch (final RecordStoreException e)
		{
			// nothing happens
		}
		finally
		{
			try
			{
				if (recordStore!=null) recordStore.closeRecordStore();
				if (dis!=null) dis.close();
			}
			catch (final RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
			catch (final RecordStoreException e)
			{
				e.printStackTrace();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
			catch (final NullPointerException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replays the stored state reply without touching the clock. applyState then calls
	 * loadProgress, which restores serverTime and expiryTime from the progress record.
	 */
	public final boolean loadTourRecord()
	{
		RecordStore recordStore=null;
		try
		{
			recordStore=RecordStore.openRecordStore("KORa_tour",false,RecordStore.AUTHMODE_PRIVATE,false);
			return applyState(recordStore.getRecord(1),false);
		}
		catch (final RecordStoreException e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (recordStore!=null) recordStore.closeRecordStore();
			}
			catch (final Exception e){}	
		}
	}
	
	/**
	 * Draws the frame and arrows near the bottom, a black top band holding the timer and the
	 * ticker, a dot for each page, and a panel with the selected page's name, rank, level, score,
	 * rating and round.
	 */
	public final void paint(final Graphics gaphicsObject)
	{
		final int frameWidth=frameImage.getWidth();
		final int frameHeight=frameImage.getHeight();
		int offX=(gaphicsObject.getClipWidth()-frameWidth)/2;
		// The frame sits 20 pixels above the bottom edge. The black strip behind it starts 12
		// pixels below the frame's top.
		int offY=gaphicsObject.getClipHeight()-frameHeight-20;
	
		gaphicsObject.setColor(0x0);
		gaphicsObject.fillRect(0,offY+12,gaphicsObject.getClipWidth(),frameHeight+20-12);
		gaphicsObject.setColor(0x121212);
		gaphicsObject.drawLine(0,offY+12,gaphicsObject.getClipWidth(),offY+12);
		
		// Seconds left until expiry. Zero or less shows the expired glyph instead of a countdown.
		final int timerInt=(int)(expiryTime-new Date().getTime()/1000);
		
		int offset=0;
		// && binds tighter than ||, so the timer line moves down 10 pixels when a name is shown
		// while time remains, or whenever the score is positive.
		if (playerName!=null && playerName.length()>0 && timerInt>0 || TourManager.score>0) offset=10;
		
		final int addHeight=25+offset+0;
		
		gaphicsObject.setColor(0x0);
		gaphicsObject.fillRect(0,0,gaphicsObject.getClipWidth(),addHeight);
		
			//frame..
		gaphicsObject.drawImage(frameImage,offX,offY,Graphics.LEFT | Graphics.TOP);
		
		//draw arrows..
		
		gaphicsObject.drawImage(mirroredArrowImage,offX+frameWidth+5-(int)scrollOffset,offY+5,Graphics.LEFT | Graphics.TOP);
		// The left arrow mirrors the right one: it is placed 5 pixels outside the frame and moves
		// inward by scrollOffset.
		gaphicsObject.drawImage(arrowImage,offX-5-arrowImage.getWidth()+(int)scrollOffset,offY+5,Graphics.LEFT | Graphics.TOP);
		
		offY+=5;
		
		//round kind..
		
		GameUtil.laFont.drawBytes(gaphicsObject,GameUtil.getGlyph(161+pageKinds[selectedIndex]),(gaphicsObject.getClipWidth()-GameUtil.laFont.measureBytes(GameUtil.getGlyph(161+pageKinds[selectedIndex])))/2,offY);
		
		//table scores..
		
		final int width=gaphicsObject.getClipWidth()>200?140:128;
		
		// Centres the panel over the selected third of the width, then clamps it to the screen.
		// For example, a 240-wide clip gives width 140, and index 1 gives x 50. Index 2 gives 130,
		// which is clamped to 92 because 130+148 passes 240.
		int offX2=(selectedIndex * gaphicsObject.getClipWidth())/3+gaphicsObject.getClipWidth()/6-width/2;
		
		if (offX2<10) offX2=10;
		if (offX2+width+8>gaphicsObject.getClipWidth()) offX2=gaphicsObject.getClipWidth()-width-8;
		
					//fill results..
		gaphicsObject.setColor(0x565656);
		gaphicsObject.fillRect(offX2-3,addHeight-1,width-2,82);
		gaphicsObject.setColor(0x0);
		gaphicsObject.drawRect(offX2-4,addHeight-2,width,84);
		gaphicsObject.drawRect(offX2-3,addHeight-1,width-2,82);
		
		offX2+=2;	
		
		offY=addHeight+8;
		
		final int width2=width-12;
				
		GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(160),offX2,offY);
		GameUtil.mainFont.drawString(gaphicsObject,pageNames[selectedIndex],offX2+width2-GameUtil.mainFont.measureString(pageNames[selectedIndex]),offY);
		offY+=12;

		GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(165),offX2,offY);
		GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(76+pageRanks[selectedIndex]),offX2+width2-GameUtil.mainFont.measureBytes(GameUtil.getGlyph(76+pageRanks[selectedIndex])),offY);
		offY+=12;
		
		GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(57),offX2,offY);
		GameUtil.mainFont.drawInt(gaphicsObject,pageLevels[selectedIndex],offX2+width2-GameUtil.mainFont.measureNumber(pageLevels[selectedIndex]),offY);
		offY+=12;
		
		GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(71+pageKinds[selectedIndex]),offX2,offY);
		// Kinds 0 and 1 show the score as a clock value. Other kinds show it as a plain number.
		if (pageKinds[selectedIndex]<2) GameUtil.mainFont.drawClock(gaphicsObject,pageScores[selectedIndex],offX2+width2-GameUtil.mainFont.measureClock(pageScores[selectedIndex]),offY);
		else GameUtil.mainFont.drawInt(gaphicsObject,pageScores[selectedIndex],offX2+width2-GameUtil.mainFont.measureNumber(pageScores[selectedIndex]),offY);
		offY+=12;
		
		GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(164),offX2,offY);
		// A rating of 0 or less is shown as a placeholder glyph instead of a number.
		if (pageRatings[selectedIndex]>0)
		{
			GameUtil.mainFont.drawInt(gaphicsObject,pageRatings[selectedIndex],offX2+width2-GameUtil.mainFont.measureNumber(pageRatings[selectedIndex])-3,offY);
			GameUtil.mainFont.drawString(gaphicsObject,".",offX2+width2-3,offY);
		}
		else
		{
			GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(174),offX2+width2-GameUtil.mainFont.measureBytes(GameUtil.getGlyph(174)),offY);
		}
		offY+=12;
		
		GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(194),offX2,offY);
		
		if (pageRatings[selectedIndex]>0)
		{
			final String text=getPageRound(selectedIndex)+" PTS";
			
			GameUtil.mainFont.drawString(gaphicsObject,text,offX2+width2-GameUtil.mainFont.measureString(text),offY);
		}	
		else
		{
			GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(174),offX2+width2-GameUtil.mainFont.measureBytes(GameUtil.getGlyph(174)),offY);
		}
		
		//timer..
		if (timerInt>0)
		{
			final int timerWidth=GameUtil.mainFont.measureBytes(GameUtil.getGlyph(168));
			final int timerNumbers=GameUtil.mainFont.measureDuration(timerInt);
	
			offX=(gaphicsObject.getClipWidth()-timerWidth-timerNumbers)/2;
			
			GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(168),offX,8+offset+0);
			
			// When the timer is disabled, the placeholder glyph replaces the countdown, but the
			// timer label still shows.
			if (timerEnabled) GameUtil.mainFont.drawDuration(gaphicsObject,timerInt,offX+timerWidth,8+offset+0);
			else			GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(174),offX+timerWidth,8+offset+0);
		}
		else
		{
			GameUtil.mainFont.drawBytes(gaphicsObject,GameUtil.getGlyph(169),(gaphicsObject.getClipWidth()-GameUtil.mainFont.measureBytes(GameUtil.getGlyph(169)))/2,8+offset+0);
		}
		
		if ((playerName!=null && playerName.length()>0) || TourManager.bannerText.length()>0)
		{
			gaphicsObject.setColor(0xffffff);
			gaphicsObject.fillRect(0,0,gaphicsObject.getClipWidth(),12);
		
			String ticker="";
			
			// The ticker is built as banner, separator and name. With both parts present it
			// becomes "   |   " + banner + "   |   " + name, so the joined text reads evenly when
			// it wraps.
			ticker=playerName;
			
			if (playerName.length()>0)
			{
				ticker="   |   "+ticker;
			}
			
			if (TourManager.bannerText.length()>0)
			{
				ticker=TourManager.bannerText+ticker;

				if (playerName.length()>0)
				{
					ticker="   |   "+ticker;
				}
			}
			
			final int strWidth=GameUtil.blackFont.measureString(ticker);
			
			int dude=(gaphicsObject.getClipWidth()-strWidth)/2;
			
			while (textScroll<0) textScroll+=strWidth;
			
			// Text wider than the screen is drawn twice, at textScroll and one full text width to
			// its left, so the second copy fills the gap as the first scrolls out. Narrower text
			// is simply centred.
			if (strWidth>gaphicsObject.getClipWidth())
			{
				final int dood=(int)textScroll;
				dude=0;
				
				GameUtil.blackFont.drawString(gaphicsObject,ticker,dood,2);
				dude=dood-strWidth;
			}
			else dude=(gaphicsObject.getClipWidth()-strWidth)/2;
			
			GameUtil.blackFont.drawString(gaphicsObject,ticker,dude,2);
		}
		
		for (int i=0;i<pageCount;i++)
		{
			// The width is split into pageCount equal cells, and each dot is centred in its cell
			// just above the panel. The selected page uses the filled dot.
			gaphicsObject.drawImage(i==selectedIndex?activeDotImage:dotImage,i*gaphicsObject.getClipWidth()/pageCount+(gaphicsObject.getClipWidth()/pageCount)/2-dotImage.getWidth()/2,addHeight-6,Graphics.LEFT | Graphics.TOP);
		}
	}
			
	/**
	 * Tests against the same arrow positions that paint uses, but with the view size from GameUtil
	 * instead of the clip. Each hit box is the arrow widened by 20 pixels on each side, 5 above
	 * and 10 below. The right arrow advances, the left arrow goes back, and true means the tap was
	 * used.
	 */
	public final boolean handleTap(final int x,final int y)
	{
		final int frameWidth=frameImage.getWidth();
		final int frameHeight=frameImage.getHeight();
		int offX=(GameUtil.viewWidth-frameWidth)/2;
		int offY=GameUtil.viewHeight-frameHeight-20;
		
		int thisX=offX+frameWidth+5-(int)scrollOffset;
		int thisY=offY+5;
		
		if (x>thisX-20 && x<thisX+arrowImage.getWidth()+20 && y>thisY-5 && y<thisY+arrowImage.getHeight()+10)
		{
			nextPage();
			return true;
		}

		thisX=offX-5-arrowImage.getWidth()+(int)scrollOffset;
		thisY=offY+5;

		if (x>thisX-20 && x<thisX+arrowImage.getWidth()+20 && y>thisY-5 && y<thisY+arrowImage.getHeight()+10)
		{
			previousPage();
			return true;
		}
	
		return false;
	}
	
	public final InputStream openPageStream()
	{
		// A new stream over the selected page's bytes is made on each call, so every reader starts
		// at offset 0.
		return new ByteArrayInputStream(pageStreams[selectedIndex]);
	}
	
	public final void nextPage()
	{
		// Wraps from the last page to the first. pageCount must be positive, because a zero count
		// would throw ArithmeticException on the modulo.
		selectedIndex=(selectedIndex+1)%pageCount;
	}
	public final void previousPage()
	{
		// Adding pageCount keeps the dividend non-negative. For example, with 3 pages, index 0
		// becomes (0-1+3)%3 = 2.
		selectedIndex=(selectedIndex-1+pageCount)%pageCount;
	}
	
	public final int getPageLevel()
	{
		return pageLevels[selectedIndex];
	}
	
	public final int getPageRank()
	{
		return pageRanks[selectedIndex];
	}
	public final byte[] getPageImage()
	{
		// Returns the array held in pageImages itself, so the caller shares it with this object.
		return pageImages[selectedIndex];
	}
	public final int getPageKind()
	{
		return pageKinds[selectedIndex];
	}
	public final int getKindAt(final int i)
	{
		return pageKinds[i];
	}
	
	/**
	 * Before applying the game's result, scores that belong to a different tour version are
	 * zeroed. The selected page's score is then replaced by game.clampScore of the old score and
	 * saved at once.
	 */
	public final void applyBonus(final GameScreen3 game)
	{
		if (loadedVersion>=0)
		{
			if (loadedVersion!=serverVersion)
			{
				for (int i=0;i<pageScores.length;i++)
				{
					pageScores[i]=0;
				}
				
				loadedVersion=serverVersion;
			}
		}
		else loadedVersion=serverVersion;			

		pageScores[selectedIndex]=game.clampScore(pageScores[selectedIndex]);
			
		saveProgress();	
	}
	
	public final int getPageScore()
	{
		return pageScores[selectedIndex];
	}
	
	public final boolean isExpired()
	{
		// A non-positive expiry means no tour time is known, and it never counts as expired.
		if (expiryTime>0 && expiryTime-(int)(new Date().getTime()/1000)<0) return true;
		return false;
	}
	
	public final String getTopName(final int i)
	{
		return topNames[i];
	}
	public final int getTopScore(final int i)
	{
		return topScores[i];
	}
	
	public final String getSubName(final int index,final int group)
	{
		return subNames[index][group];
	}
	public final int getSubId(final int index,final int group)
	{
		return subIds[index][group];
	}
	public final int getSubCount(final int index)
	{
		return subIds[index].length;
	}
	
	public final int getPageScoreAt(final int index)
	{
		return pageScores[index];
	}
	
	public final int getPageRating(final int index)
	{
		return pageRatings[index];
	}
	public final int getPageRound(final int index)
	{
		return pageRounds[index];
	}
}
