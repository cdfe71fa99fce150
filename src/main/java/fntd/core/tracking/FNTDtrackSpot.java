/*
 * Extends a detected particle with tracking data: channel, frame, slice and index within the
 * slice, the assigned track, the links to the previous and next spot, a link cost, and status
 * codes for the critical-distance check and track filtering. Spots are made from a plain Particle
 * or from every field at once. toDefault clears the tracking data so the spot can be linked again.
 */
package fntd.core.tracking;

import java.io.Serializable;

import mosaic.core.detection.Particle;

public class FNTDtrackSpot extends Particle implements Serializable {

    public int trackSpotIdx = 0;
    public int trackNo = NO_TRACK_ASSIGNED;
    public int channelIdx = 0;
    public int sliceIdx = 0;
    public int frameIdx = 0;
    public float lxh = 0;
    public float lyh = 0;
    public float lzh = 0;
    /**
     * Float.MAX_VALUE is the "no cost yet" value that toDefault restores.
     */
    public float cost = Float.MAX_VALUE;
    /**
     * -1 in these four fields means no linked spot.
     */
    public int prevTrackSpotSliceIdx = -1;
    public int prevTrackSpotNo = -1;       
    public int nextTrackSpotSliceIdx = -1;
    public int nextTrackSpotNo = -1;
    
    public int belowCriticalDistance = BELOW_CRITICAL_DISTANCE_NOT_SET;
    public final static int BELOW_CRITICAL_DISTANCE_NOT_SET = -1;
    public final static int BELOW_CRITICAL_DISTANCE_NO = 0;
    public final static int BELOW_CRITICAL_DISTANCE_YES = 1;
    /**
     * Label entries line up with the constants shifted by one, since NOT_SET is -1.
     */
    public final static String[] BELOW_CRITICAL_DISTANCE_LABEL = {"Not set yet", "No", "Yes"};
    public int filteredTrack = FILTERED_TRACK_NOT_SET;
    public final static int FILTERED_TRACK_NOT_SET = 0;
    public final static int FILTERED_TRACK_NO = 1;
    public final static int FILTERED_TRACK_NOT_APPLICABLE = 2;
    /**
     * None of these filtered values equals NO, so isInValidTrack treats any of them as not valid.
     */
    public final static int FILTERED_TRACK_YES_MAX_TRACKSPOTS = 4;
    public final static int FILTERED_TRACK_YES_MAX_SLICES = 8;
    public final static int FILTERED_TRACK_YES_ALL_BELOW_CRIT = 12;
    public final static String[] FILTERED_TRACK_DISTANCE_LABEL = {"Not set yet", "No", "Yes", "Not applicable"};
    public final static String[] FILTERED_TRACK_REASON_LABEL = {"trackspots", "slices", "all < crit dist"};

    /**
     * 0 is reserved for spots without a track, so this is also the default of trackNo.
     */
    public final static int NO_TRACK_ASSIGNED = 0;

    public final static String[] TRACK_NO_LABEL = {"No track assinged"};

    /**
     * Copies position, link, moments and score, and sets all indices to 0 and all status codes to
     * unset; the frame is copied separately because the main constructor takes no frame.
     */
    public FNTDtrackSpot(Particle p) {
        this(0,0,0,0,NO_TRACK_ASSIGNED,BELOW_CRITICAL_DISTANCE_NOT_SET,FILTERED_TRACK_NOT_SET,p.iX,p.iY,p.lx,p.ly,p.m0,p.m1,p.m2,p.m3,p.m4,p.nonParticleDiscriminationScore);
        this.setFrame(p.getFrame());
    }

    /**
     * Each double is narrowed to float, so precision beyond float is lost.
     */
    public FNTDtrackSpot(int channelIdx, int frameIdx, int sliceIdx, int trackSpotNo, int trackNo, int belowCriticalDistance, int filteredTrack, double x, double y, double lx, double ly, double m0, double m1, double m2, double m3, double m4, double nonParticleDiscriminationScore) {
        this.channelIdx = channelIdx;
        this.frameIdx = frameIdx;
        this.sliceIdx = sliceIdx;
        this.trackSpotIdx = trackSpotNo;
        this.trackNo = trackNo;
        this.belowCriticalDistance = belowCriticalDistance;
        this.filteredTrack = filteredTrack;

        this.iX = (float)x;
        this.iY = (float)y;
        this.lx = (float)lx;
        this.ly = (float)ly;
        this.m0 = (float)m0;
        this.m1 = (float)m1;
        this.m2 = (float)m2;
        this.m3 = (float)m3;
        this.m4 = (float)m4;
        this.nonParticleDiscriminationScore=(float)nonParticleDiscriminationScore;
    }

    public void setIndex(int channelIdx,int frameIdx,int sliceIdx,int trackspotIdx) {
        this.channelIdx = channelIdx;
        this.frameIdx = frameIdx;
        this.sliceIdx = sliceIdx;
        this.trackSpotIdx = trackspotIdx;
    }

    /**
     * Resets tracking data, links and link vectors, but keeps position, moments and indices.
     */
    public void toDefault() {
        trackNo = NO_TRACK_ASSIGNED;
        belowCriticalDistance = BELOW_CRITICAL_DISTANCE_NOT_SET;
        filteredTrack = FILTERED_TRACK_NOT_SET;
        cost = Float.MAX_VALUE;

        prevTrackSpotNo = -1;
        prevTrackSpotSliceIdx = -1;
        nextTrackSpotNo = -1;
        nextTrackSpotSliceIdx = -1;

        lxh = 0;
        lyh = 0;
        lzh = 0;

        lx = 0;
        ly = 0;
        lz = 0;
    }

    public float distance(FNTDtrackSpot p) {
        return (float)Math.sqrt( distanceSq(p) );
    }

    /**
     * Uses only x and y; iZ is ignored.
     */
    public float distanceSq(FNTDtrackSpot p) {
        return (float)( Math.pow(p.iX-iX,2) + Math.pow(p.iY-iY, 2) );
    }

    public float linkModule() {
        return (float)Math.sqrt( linkModuleSq() );
    }

    public float linkModuleSq() {
        return (lx*lx+ly*ly);
    }

    public float linkModuleH() {
        return (float)Math.sqrt( linkModuleHSq() );
    }

    /**
     * Same as linkModuleSq but for the lxh/lyh pair; lzh is not included.
     */
    public float linkModuleHSq() {
        return (lxh*lxh+lyh*lyh);
    }

    /**
     * Compares position and the five moments with exact float equality; frame, indices and links
     * are not compared.
     */
    public boolean match(Particle aParticle) {
        if( this.iX != aParticle.iX ) return false;
        if( this.iY != aParticle.iY ) return false;
        if( this.iZ != aParticle.iZ ) return false;
        if( this.m0 != aParticle.m0 ) return false;
        if( this.m1 != aParticle.m1 ) return false;
        if( this.m2 != aParticle.m2 ) return false;
        if( this.m3 != aParticle.m3 ) return false;
        if( this.m4 != aParticle.m4 ) return false;
        return true;
    }

    /**
     * Valid means that filtering ran and kept the track (NO) and that a track is assigned.
     */
    public boolean isInValidTrack() {
        if (filteredTrack == FILTERED_TRACK_NO && trackNo != NO_TRACK_ASSIGNED) {
            return true;
        } else {
            return false;
        }
    }
}
