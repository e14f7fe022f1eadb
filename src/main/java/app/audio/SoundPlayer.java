/*
 * Plays sound tracks listed in a text index. load fills parallel arrays of paths and format codes
 * from that index. play turns a track index into a realized MMAPI Player through prepare, which
 * first stops and frees any earlier player, so each instance holds at most one player at a time.
 * load must run before play, since prepare reads both arrays by index.
 */
package app.audio;

import app.text.DataReader;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	private int trackCount = 0;
	private String[] trackPaths = null;
	private int[] trackTypes = null;
	private Player player = null;
	
	private int currentTrack = -1;
	
	
	public SoundPlayer()
	{
	}
	
	
	/**
	 * Reads the index line by line: the total track count, the number of format groups, then for
	 * each group a name, one skipped value, a track count and that many paths. For example, 3, 2,
	 * midi, x, 2, a, b, wav, x, 1, c gives types {0,0,1}. trackID runs across all groups, so the
	 * group counts must not add up to more than the total.
	 */
	public final boolean load( String audiofile )
	{
		DataReader tracks = new DataReader();
		tracks.open(audiofile, 0);
		
		// First line contains the number of tracks
		trackCount = Integer.valueOf( tracks.readLine() ).intValue();
		trackPaths = new String[ trackCount ];
		trackTypes = new int[ trackCount ];
		
		int formatTypes = Integer.valueOf( tracks.readLine() ).intValue();
		int trackID = 0;
		for( int i = 0; i < formatTypes; i++ )
		{
			// load format type
			String formatType = tracks.readLine();
			int format = 0;
			// prepare gives a MIME type only to codes 0 and 1, so a track of any other format
			// never gets a player.
			if( formatType.compareTo( "midi" ) == 0 ) 	format = 0;
			else if( formatType.compareTo( "wav" ) == 0 ) 	format = 1;
			else format = 2; //UNKNOWN
			
			// skip one value, then read the number of tracks in this format
			int lines = Integer.valueOf( tracks.readLine() ).intValue();
			int formatTracks = Integer.valueOf( tracks.readLine() ).intValue();
				
			for( int j = 0; j < formatTracks; j++ )
			{
				trackTypes[ trackID ] = format;
				trackPaths[ trackID ] = tracks.readLine();
				trackID++;
			}
		}
		
		tracks.close();
		return true;
	}
	
	/**
	 * Static, so one level is shared by every instance; VolumeControl takes levels from 0 to 100.
	 */
	private static int volume = 60;

	public final void play( int trackIndex, int loop )
	{
		if( trackIndex != currentTrack || player == null )
			prepare( trackIndex );

		if( player != null )
		{
			player.setLoopCount( loop );
			try
			{
				VolumeControl vCtrl = (VolumeControl) player.getControl("VolumeControl");
				if (vCtrl != null) 
			    	vCtrl.setLevel(volume);
			}
			catch (Exception e) {}
			
			// Failures are swallowed here, so a track that cannot start simply stays silent.
			try { player.prefetch(); } catch( Exception e ) {}
			try { player.start(); } catch( Exception e ) {}
		}
	}
	
	
	public final void stop()
	{
		if( player != null )
		{
			try{ player.stop(); }
			catch( Exception e ) {}
			try{ player.deallocate(); }
			catch( Exception e ) {}
		}
	}
	
	
	private final boolean prepare( int trackIndex )
	{
		boolean toReturn = false;
		InputStream is = null;
		String mime = null;
		
		if( player != null )
		{
			try { player.stop(); } catch( Exception e ) {}
			try { player.deallocate(); } catch( Exception e ) {}
			player = null;
			currentTrack = -1;
		}
		
		player = null;
		// A path without a leading slash resolves against this class's package.
		if( trackPaths != null ) is = getClass().getResourceAsStream( trackPaths[ trackIndex ] );
		if( trackTypes != null )
			switch( trackTypes[ trackIndex ] )
			{
				case 0: mime = "audio/midi"; break;
				case 1: mime = "audio/x-wav"; break;
			}
		
		if( is != null && mime != null )
		{
			try
			{
				player = Manager.createPlayer( is, mime );
				player.realize();
				toReturn = true;
			}
			catch( Exception e ) { }
		}
		// A stream that no player took is closed here.
		if( player == null && is != null )
			try { is.close(); } catch( Exception e ) {}
		
		return toReturn;
	}
}
