package com.garrilio.bold.boldchat.core
