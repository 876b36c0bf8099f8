/*
 * Has one constant, so PlayerType.values() holds only STREAM.
 */
package com.mivorio.dev845013.app1023658;

/**
 * How the player reads its tracks. Every PLAYER_TYPE extra carries STREAM's ordinal, 0.
 */
public enum PlayerType {
    STREAM
}
