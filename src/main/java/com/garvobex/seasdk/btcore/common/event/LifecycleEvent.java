package com.garvobex.seasdk.btcore.common.event;

/**
 * An activity lifecycle step, for subscribers that follow the game's activity.
 */
public class LifecycleEvent {
}
