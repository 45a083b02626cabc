/*
 * An empty class with no fields, methods or base class.
 */
package com.dratatec.topics.ui;

public class FirstPageFragment 
{
}
