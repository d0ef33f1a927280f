/*
 * Names the three menus: main, rewards and top.
 */
package br.com.bravotia.p_tempo.gui;

public enum MenuType {
    MAIN,
    REWARDS,
    TOP
}
