package com.dorvotor.gtavi.ps5wallet

enum class WalletChain { ETHEREUM, UNO_CREDITS }
