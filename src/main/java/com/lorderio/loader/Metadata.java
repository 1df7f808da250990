package com.lorderio.loader;

/** SKELETON: to be written (issue 4). */
public class Metadata {
}
