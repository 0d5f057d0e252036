package com.galvozo.tv.ui;
