package com.hg.doc;

import javax.swing.JComponent;

/**
 * Sub class of JComponent that does not do anything.
 */
class PlainComponent extends JComponent
{
};
