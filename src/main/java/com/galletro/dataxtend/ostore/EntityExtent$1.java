/*
 * Empty package-private class in the entity store package; declares no members.
 */
package com.galletro.dataxtend.ostore;

class EntityExtent$1
{

}
