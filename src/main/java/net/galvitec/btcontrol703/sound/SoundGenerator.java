package net.galvitec.btcontrol703.sound;

/**
 * MainActivity only constructs it, so it holds nothing more.
 */
public class SoundGenerator {
}
