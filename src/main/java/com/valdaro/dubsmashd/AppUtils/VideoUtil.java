/*
 * Splits MP4 files by track type with mp4parser and joins tracks back together. One method writes
 * only the sound tracks of a video to an .m4a file. A second writes the sound tracks and the other
 * tracks to two separate files. append muxes a video's tracks with audio that has been cropped at
 * the start and padded with silence. The two split methods share a temp folder under external
 * storage, created on first use with a .nomedia file, and write to fixed names, so each call
 * overwrites the last result. Paths come back as strings, and an empty string means an input file
 * was missing.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.os.Environment;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.SilenceTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class VideoUtil {
    /**
     * Log tag used by append.
     */
    public static String tag="VideoUtil";
    /**
     * Returns the path of temp/audioExtracted.m4a, or an empty string when the input file does not
     * exist.
     */
    public static String  separateAudioFromVideo(String pathaddressV) throws IOException {

        String result="";
        File v=new File(pathaddressV);

        //Set the root address of the SD folder
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String dirName=SDCardRoot+"/DubShow/temp/";

        // The folder is created only when it is absent, and the .nomedia marker, which keeps the
        // media scanner from indexing it, is added only when mkdirs succeeds in this call; a
        // failed marker write is printed and ignored.
        boolean isDirectoryCreated = (new File(dirName)).exists();
        if(!isDirectoryCreated){
            isDirectoryCreated = (new File(dirName)).mkdirs();
            if (isDirectoryCreated){
                String NOMEDIA = ".nomedia";
                File noMedia = new File( Environment.getExternalStorageDirectory() + "/DubShow/temp/", NOMEDIA);

                if (!noMedia.exists()) {
                    try {
                        noMedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // something went wrong
                    }
                }
            }
        }

        if(v.exists()){
            Movie mWithVideo = MovieCreator.build(pathaddressV);
            Movie mWOutVideo = new Movie();

            for (Track t : mWithVideo.getTracks()) {
                // In MP4 the handler soun marks audio; every track with another handler is left
                // out of the new Movie, so two audio tracks in the input both end up in the .m4a.
                if (t.getHandler().equals("soun")) {
                    mWOutVideo.addTrack(t);
                }
            }

            DefaultMp4Builder b = new DefaultMp4Builder();
            Container c = b.build(mWOutVideo);
            // FileOutputStream truncates an existing file, so an earlier extraction is
            // overwritten, and the finally closes the stream even if the write fails.
            FileOutputStream fos = new FileOutputStream(dirName+"audioExtracted.m4a");
            try {
                c.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
            result=dirName+"audioExtracted.m4a";
        }

        return result;
    }

    /**
     * Writes the audio tracks to temp/aem.m4a and all other tracks to temp/vem.mp4, and returns
     * both paths joined by a hyphen, video first, or an empty string if the input is missing.
     */
    public static String separateAudioVideo(String pathaddressV) throws IOException{
        File v=new File(pathaddressV);
        String result="";

        //Set the root address of the SD folder
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String dirName=SDCardRoot+"/DubShow/temp/";

        boolean isDirectoryCreated = (new File(dirName)).exists();
        if(!isDirectoryCreated){
            isDirectoryCreated = (new File(dirName)).mkdirs();
            if (isDirectoryCreated){
                String NOMEDIA = ".nomedia";
                File noMedia = new File( Environment.getExternalStorageDirectory() + "/DubShow/temp/", NOMEDIA);

                if (!noMedia.exists()) {
                    try {
                        noMedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // something went wrong
                    }
                }
            }
        }

        // Both old outputs are deleted before any check of the input, so an earlier run leaves no
        // stale file even when this call returns empty; delete errors are printed and skipped.
        try {
            File File_audio =new File(dirName+"aem.m4a");
            if(File_audio.exists()){
                File_audio.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // if any error occurs
        }

        try {
            File File_video =new File(dirName+"vem.mp4");
            if(File_video.exists()){
                File_video.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // if any error occurs
        }

        if(v.exists()){

            Movie mWithVideo = MovieCreator.build(pathaddressV);
            Movie mWOutVideo = new Movie();
            Movie mOutVideo = new Movie();

            // Each track goes into exactly one of the two movies: soun tracks into the audio
            // movie, every other handler into the video movie.
            for (Track t : mWithVideo.getTracks()) {
                if (t.getHandler().equals("soun")) {
                    mWOutVideo.addTrack(t);
                }else {
                    mOutVideo.addTrack(t);
                }
            }

            DefaultMp4Builder b = new DefaultMp4Builder();
            Container c = b.build(mWOutVideo);
            FileOutputStream fosAudio = new FileOutputStream(dirName+"aem.m4a");
            try {
                c.writeContainer(fosAudio.getChannel());
            } finally {
                fosAudio.close();
            }
            String resultAudio=dirName+"aem.m4a";

            // A fresh builder makes the second container independently of the first.
            b = new DefaultMp4Builder();
            c = b.build(mOutVideo);
            FileOutputStream fosVideo = new FileOutputStream(dirName+"vem.mp4");
            try {
                c.writeContainer(fosVideo.getChannel());
            } finally {
                fosVideo.close();
            }
            String resultVideo=dirName+"vem.mp4";
            // The result has the form dir/vem.mp4-dir/aem.m4a.
            result= resultVideo+"-"+resultAudio;
        }

        return result;
    }

    /**
     * Muxes every track of the video file with every track of the audio file into a new MP4 at a
     * path from CommonTasks.getOutputMediaFileUri(2), and returns that path, or an empty string if
     * either file is missing. Both times are in milliseconds and set how much audio is cropped
     * from the start.
     */
    public static String append(String pathAddressE, String pathaddressV,final Integer timeMilisSound,final Integer timeMilisVideo) throws Exception {
        String videoResult="";

        String inResultE = pathAddressE;
        String inResultVideo =pathaddressV ;
        File sAudio=new File(inResultE);
        File sVideo=new File(inResultVideo);

        if(sAudio.exists() && sVideo.exists()){

            FileDataSourceImpl fileDataSourceE=new FileDataSourceImpl(sAudio) ;
            FileDataSourceImpl fileDataSourceV=new FileDataSourceImpl(sVideo) ;


            MovieCreator movieCreatorV =new MovieCreator() ;

            Movie video = movieCreatorV.build(fileDataSourceV);
            Movie audio =movieCreatorV.build(fileDataSourceE);

            List<Track> videoTracks = video.getTracks();
            // The video movie is emptied and then refilled with its own tracks, so its tracks come
            // first and the audio tracks added below follow them.
            video.setTracks(new LinkedList<>());
            List<Track> audioTracks = audio.getTracks();

            for (Track videoTrack : videoTracks) {
                video.addTrack(videoTrack);
            }
            for (Track audioTrack : audioTracks) {
                if(audioTrack.getSamples().size()>0){ //silent time
                    // silent is the absolute gap between the two durations; for example, sound
                    // 10000 and video 9000 give 1000.
                    long silent=timeMilisVideo-timeMilisSound;
                    if(silent<0){
                        silent=silent*-1;
                    }
                    // Integer division gives the average milliseconds per audio sample, for
                    // example 10000 / 430 = 23, and silent is raised to at least this value.
                    long startTime=timeMilisSound/audioTrack.getSamples().size();
                    if(silent<startTime){
                        silent=startTime;
                    }
                    Log.e(tag, "silent: "+silent+" default: "+startTime);
                    try{
                        // A silence track of startTime+silent ms is built, as many audio samples
                        // as it holds plus one are cut from the start, and the silence is appended
                        // after the cropped audio, so the sound starts earlier while its length
                        // stays close to the original.
                        Track track = new SilenceTrackImpl(audioTrack, (startTime+silent));
                        CroppedTrack aacTrackShort = new CroppedTrack(audioTrack, track.getSamples().size()+1 , audioTrack.getSamples().size() );
                        video.addTrack(new AppendTrack(aacTrackShort, track));
                    }catch (Exception e){
                        // If any step above throws, only the first two samples are dropped and no
                        // silence is added.
                        CroppedTrack aacTrackShort = new CroppedTrack(audioTrack, 2 , audioTrack.getSamples().size() );
                        video.addTrack(aacTrackShort);
                    }


                }else {
                    // An audio track with no samples is added as a full-range crop from 0 to its
                    // size, so it stays empty.
                    CroppedTrack aacTrackShort = new CroppedTrack(audioTrack, 0 , audioTrack.getSamples().size() );
                    video.addTrack(aacTrackShort);
                }
            }
            // An existing file at the output path is deleted before writing.
            videoResult=CommonTasks.getOutputMediaFileUri(2).getPath();

            try {
                File ftemp =new File(videoResult);
                if(ftemp.exists()){
                    ftemp.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Container out = new DefaultMp4Builder().build(video);
            FileOutputStream fos = new FileOutputStream(new File(videoResult));
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                // The finally closes the output stream and both data sources whether or not the
                // write succeeds; the sources stay open until then because the tracks were built
                // from them.
                fos.close();
                fileDataSourceE.close();
                fileDataSourceV.close();
            }
        }
        return videoResult;
    }

}
