/*
 * Plays a short alert sound picked by enum constant. Each constant holds one desktop property name
 * for Windows and one sound name for Mac, and getName returns whichever matches the current
 * system. On Windows, play runs the Runnable the AWT toolkit keeps under that property, or beeps
 * when there is none. On Mac it loads the matching AIFF file from the system sounds folder into a
 * Clip and starts it, beeping when the file is missing or setup fails.
 */
package com.fenrerix.core;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.spi.AudioFileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AudioFeedback plays the platform's standard alert sounds.
 * On Windows the sound is taken from the desktop properties, on Mac from the system sound files.
 */
public enum AudioFeedback {
    DEFAULT("win.sound.default", "BogusDefaultName"),
    ASTERISK("win.sound.asterisk", "Hero"),
    EXCLAMATION("win.sound.exclamation", "Submarine"),
    HAND("win.sound.hand", "Sosumi");

    private static final Logger log = LoggerFactory.getLogger(AudioFeedback.class);
    private String windowsSoundName;
    private String macSoundName;

    AudioFeedback(final String windowsSoundName, final String macSoundName) {
        this.windowsSoundName = windowsSoundName;
        this.macSoundName = macSoundName;
    }

    /**
     * Every system that is not Windows gets the Mac name, including systems where play makes no
     * sound.
     */
    public final String getName() {
        if (OperatingSystem.isWindows())
            return windowsSoundName;
        else
            return macSoundName;
    }

    public final void play() {
        // The cast assumes that the desktop property, when it is set, holds a Runnable.
        if (OperatingSystem.isWindows() && windowsSoundName != null) {
            final Runnable ws;
            if ((ws = (Runnable)Toolkit.getDefaultToolkit().
                    getDesktopProperty(windowsSoundName)) != null)
                ws.run();
            else
                Toolkit.getDefaultToolkit().beep();
        }
        // This is not an else branch: on a system that is neither Windows nor Mac, neither block
        // runs and play is silent.
        if (OperatingSystem.isMac() && macSoundName != null) {
            // For example, HAND resolves to /System/Library/Sounds/Sosumi.aiff.
            final String filename = "/System/Library/Sounds/" + macSoundName + ".aiff";
            final File soundFile = new File(filename);
            AudioInputStream ais = null;
            if (soundFile.exists()) {
                try {
                    final Clip sound = AudioSystem.getClip();
                    // prefer the JDK's AIFF reader, fall back to the generic lookup
                    AudioFileReader reader;
                    try {
                        reader = (AudioFileReader)Class.forName("com.sun.media.sound.AiffFileReader").newInstance();
                        ais = reader.getAudioInputStream(soundFile);
                    } catch (Exception e) {
                        log.warn("Failed to use com.sun.media.sound.AiffFileReader", e);
                        // Any failure of the reflective reader, including a missing class, ends up
                        // here and tries the readers that AudioSystem knows.
                        ais = AudioSystem.getAudioInputStream(soundFile);
                    }
                    // open loads the audio data into the clip, which is why the stream can be
                    // closed in finally while the clip is still playing.
                    sound.open(ais);
                    // the clip gives back its line once it has played
                    sound.addLineListener(event -> {
                        if (event.getType() == LineEvent.Type.STOP) sound.close();
                    });
                    // start returns without waiting for the sound to finish.
                    sound.start();
                } catch (Exception e) {
                    log.error(e.toString(), e);
                    // A plain beep keeps some feedback when the clip cannot be set up.
                    Toolkit.getDefaultToolkit().beep();
                } finally {
                    // ais stays null when getClip or both readers failed, so then there is nothing
                    // to close.
                    if (ais != null)
                        try {
                            ais.close();
                        } catch (IOException e) {
                            log.error(e.toString(), e);
                        }
                }
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }

}
