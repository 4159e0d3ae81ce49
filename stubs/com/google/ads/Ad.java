// Stand-in for the old AdMob SDK (com.google.ads), an ad service that is not rebuilt here; not Google's code.
package com.google.ads;

public interface Ad
{
}
