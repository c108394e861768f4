package com.dalmevan.manga_reader.masters;

/**
 * Held by CoreManga; nothing calls any member of it.
 */
public class NameGenerator {
}
