/*
 * Stand-in for the video-meeting SDK's join options (us.zoom.sdk), which can't be had. The
 * stand-in's meeting screen has none of the controls these switch off, so they are only kept.
 */
package us.zoom.sdk;

public class JoinMeetingOptions {
    public boolean no_invite;
    public boolean no_dial_in_via_phone;
    public boolean no_dial_out_to_phone;
    public boolean no_share;
    public boolean no_driving_mode;
    public boolean no_disconnect_audio;
    public boolean no_bottom_toolbar;
    public int invite_options;
    public int meeting_views_options;
}
