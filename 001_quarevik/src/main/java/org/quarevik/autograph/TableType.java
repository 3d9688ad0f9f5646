/*
 * Selects the store built per entity class: LIST gives AutographList, TABLE gives AutographTable.
 */
package org.quarevik.autograph;

public enum TableType {
    LIST,
    TABLE
}
