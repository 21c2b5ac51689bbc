package com.symbol.fusionservice;

parcelable Country;
