/*
 * Declares an empty package object for the common subpackage, which adds no shared members.
 */
package com.nulabinc.backlog.migration

package object common {}
