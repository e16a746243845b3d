package com.miberen.mapapp;

// View resource ids, named after their numeric values.
public abstract class ViewIds {
    /**
     * Each field's value equals the number in its name, so a field can be found from a raw id and
     * back. The fields are not final, so they are not compile-time constants: they cannot serve as
     * switch case labels or annotation values, and assigning one breaks the name-value match for
     * every reader.
     */
    public static int resId2131296408 = 2131296408;
    public static int resId2131296472 = 2131296472;
    public static int resId2131296614 = 2131296614;
    public static int resId2131296727 = 2131296727;
    public static int resId2131296852 = 2131296852;
    public static int resId2131296981 = 2131296981;
    public static int resId2131297174 = 2131297174;
    public static int resId2131297321 = 2131297321;
    public static int resId2131297381 = 2131297381;
    public static int resId2131297444 = 2131297444;
    public static int resId2131297506 = 2131297506;
    public static int resId2131297586 = 2131297586;

    /**
     * Within each block the values rise from first to last. Block order does not follow value
     * order, so search the whole class when looking up an id.
     */
    public static int resId2131296409 = 2131296409;
    public static int resId2131296473 = 2131296473;
    public static int resId2131296615 = 2131296615;
    public static int resId2131296729 = 2131296729;
    public static int resId2131296853 = 2131296853;
    public static int resId2131296989 = 2131296989;
    public static int resId2131297175 = 2131297175;
    public static int resId2131297322 = 2131297322;
    public static int resId2131297382 = 2131297382;
    public static int resId2131297446 = 2131297446;
    public static int resId2131297507 = 2131297507;
    public static int resId2131297589 = 2131297589;

    public static int resId2131296410 = 2131296410;
    public static int resId2131296474 = 2131296474;
    public static int resId2131296616 = 2131296616;
    public static int resId2131296731 = 2131296731;
    public static int resId2131296854 = 2131296854;
    public static int resId2131296990 = 2131296990;
    public static int resId2131297182 = 2131297182;
    public static int resId2131297323 = 2131297323;
    public static int resId2131297383 = 2131297383;
    public static int resId2131297447 = 2131297447;
    public static int resId2131297508 = 2131297508;
    public static int resId2131297598 = 2131297598;

    public static int resId2131296411 = 2131296411;
    public static int resId2131296477 = 2131296477;
    public static int resId2131296626 = 2131296626;
    public static int resId2131296732 = 2131296732;
    public static int resId2131296855 = 2131296855;
    public static int resId2131296999 = 2131296999;
    public static int resId2131297183 = 2131297183;
    public static int resId2131297325 = 2131297325;
    public static int resId2131297385 = 2131297385;
    public static int resId2131297449 = 2131297449;
    public static int resId2131297509 = 2131297509;
    public static int resId2131297599 = 2131297599;

    public static int resId2131296412 = 2131296412;
    public static int resId2131296478 = 2131296478;
    public static int resId2131296627 = 2131296627;
    public static int resId2131296733 = 2131296733;
    public static int resId2131296856 = 2131296856;
    public static int resId2131297010 = 2131297010;
    public static int resId2131297184 = 2131297184;
    public static int resId2131297326 = 2131297326;
    public static int resId2131297386 = 2131297386;
    public static int resId2131297450 = 2131297450;
    public static int resId2131297516 = 2131297516;
    public static int resId2131297600 = 2131297600;

    public static int resId2131296413 = 2131296413;
    public static int resId2131296479 = 2131296479;
    public static int resId2131296646 = 2131296646;
    public static int resId2131296734 = 2131296734;
    public static int resId2131296857 = 2131296857;
    public static int resId2131297029 = 2131297029;
    public static int resId2131297187 = 2131297187;
    public static int resId2131297327 = 2131297327;
    public static int resId2131297387 = 2131297387;
    public static int resId2131297451 = 2131297451;
    public static int resId2131297517 = 2131297517;
    public static int resId2131297605 = 2131297605;

    public static int resId2131296414 = 2131296414;
    public static int resId2131296481 = 2131296481;
    public static int resId2131296648 = 2131296648;
    public static int resId2131296736 = 2131296736;
    public static int resId2131296858 = 2131296858;
    public static int resId2131297038 = 2131297038;
    public static int resId2131297191 = 2131297191;
    public static int resId2131297328 = 2131297328;
    public static int resId2131297389 = 2131297389;
    public static int resId2131297452 = 2131297452;
    public static int resId2131297518 = 2131297518;
    public static int resId2131297606 = 2131297606;

    public static int resId2131296415 = 2131296415;
    public static int resId2131296482 = 2131296482;
    public static int resId2131296655 = 2131296655;
    public static int resId2131296738 = 2131296738;
    public static int resId2131296859 = 2131296859;
    public static int resId2131297040 = 2131297040;
    public static int resId2131297192 = 2131297192;
    public static int resId2131297329 = 2131297329;
    public static int resId2131297390 = 2131297390;
    public static int resId2131297453 = 2131297453;
    public static int resId2131297520 = 2131297520;
    public static int resId2131297607 = 2131297607;

    public static int resId2131296416 = 2131296416;
    public static int resId2131296492 = 2131296492;
    public static int resId2131296658 = 2131296658;
    public static int resId2131296739 = 2131296739;
    public static int resId2131296860 = 2131296860;
    public static int resId2131297041 = 2131297041;
    public static int resId2131297193 = 2131297193;
    public static int resId2131297330 = 2131297330;
    public static int resId2131297391 = 2131297391;
    public static int resId2131297454 = 2131297454;
    public static int resId2131297521 = 2131297521;
    public static int resId2131297608 = 2131297608;

    public static int resId2131296418 = 2131296418;
    public static int resId2131296494 = 2131296494;
    public static int resId2131296660 = 2131296660;
    public static int resId2131296740 = 2131296740;
    public static int resId2131296861 = 2131296861;
    public static int resId2131297043 = 2131297043;
    public static int resId2131297194 = 2131297194;
    public static int resId2131297331 = 2131297331;
    public static int resId2131297392 = 2131297392;
    public static int resId2131297456 = 2131297456;
    public static int resId2131297525 = 2131297525;
    public static int resId2131297611 = 2131297611;

    public static int resId2131296419 = 2131296419;
    public static int resId2131296495 = 2131296495;
    public static int resId2131296661 = 2131296661;
    public static int resId2131296741 = 2131296741;
    public static int resId2131296862 = 2131296862;
    public static int resId2131297046 = 2131297046;
    public static int resId2131297195 = 2131297195;
    public static int resId2131297332 = 2131297332;
    public static int resId2131297395 = 2131297395;
    public static int resId2131297457 = 2131297457;
    public static int resId2131297526 = 2131297526;
    public static int resId2131297612 = 2131297612;

    public static int resId2131296420 = 2131296420;
    public static int resId2131296496 = 2131296496;
    public static int resId2131296662 = 2131296662;
    public static int resId2131296742 = 2131296742;
    public static int resId2131296863 = 2131296863;
    public static int resId2131297048 = 2131297048;
    public static int resId2131297196 = 2131297196;
    public static int resId2131297333 = 2131297333;
    public static int resId2131297397 = 2131297397;
    public static int resId2131297460 = 2131297460;
    public static int resId2131297527 = 2131297527;
    public static int resId2131297613 = 2131297613;

    public static int resId2131296423 = 2131296423;
    public static int resId2131296499 = 2131296499;
    public static int resId2131296664 = 2131296664;
    public static int resId2131296745 = 2131296745;
    public static int resId2131296864 = 2131296864;
    public static int resId2131297049 = 2131297049;
    public static int resId2131297197 = 2131297197;
    public static int resId2131297334 = 2131297334;
    public static int resId2131297398 = 2131297398;
    public static int resId2131297462 = 2131297462;
    public static int resId2131297528 = 2131297528;
    public static int resId2131297614 = 2131297614;

    public static int resId2131296425 = 2131296425;
    public static int resId2131296500 = 2131296500;
    public static int resId2131296665 = 2131296665;
    public static int resId2131296746 = 2131296746;
    public static int resId2131296865 = 2131296865;
    public static int resId2131297050 = 2131297050;
    public static int resId2131297218 = 2131297218;
    public static int resId2131297335 = 2131297335;
    public static int resId2131297399 = 2131297399;
    public static int resId2131297464 = 2131297464;
    public static int resId2131297529 = 2131297529;
    public static int resId2131297615 = 2131297615;

    public static int resId2131296426 = 2131296426;
    public static int resId2131296501 = 2131296501;
    public static int resId2131296670 = 2131296670;
    public static int resId2131296747 = 2131296747;
    public static int resId2131296866 = 2131296866;
    public static int resId2131297057 = 2131297057;
    public static int resId2131297219 = 2131297219;
    public static int resId2131297336 = 2131297336;
    public static int resId2131297400 = 2131297400;
    public static int resId2131297465 = 2131297465;
    public static int resId2131297530 = 2131297530;
    public static int resId2131297617 = 2131297617;

    /**
     * From this block on, blocks hold eleven fields instead of twelve. Nothing in the class
     * depends on the block size.
     */
    public static int resId2131296427 = 2131296427;
    public static int resId2131296502 = 2131296502;
    public static int resId2131296672 = 2131296672;
    public static int resId2131296757 = 2131296757;
    public static int resId2131296867 = 2131296867;
    public static int resId2131297058 = 2131297058;
    public static int resId2131297221 = 2131297221;
    public static int resId2131297338 = 2131297338;
    public static int resId2131297401 = 2131297401;
    public static int resId2131297466 = 2131297466;
    public static int resId2131297531 = 2131297531;

    public static int resId2131296428 = 2131296428;
    public static int resId2131296503 = 2131296503;
    public static int resId2131296673 = 2131296673;
    public static int resId2131296766 = 2131296766;
    public static int resId2131296873 = 2131296873;
    public static int resId2131297059 = 2131297059;
    public static int resId2131297224 = 2131297224;
    public static int resId2131297339 = 2131297339;
    public static int resId2131297402 = 2131297402;
    public static int resId2131297467 = 2131297467;
    public static int resId2131297532 = 2131297532;

    public static int resId2131296429 = 2131296429;
    public static int resId2131296504 = 2131296504;
    public static int resId2131296674 = 2131296674;
    public static int resId2131296767 = 2131296767;
    public static int resId2131296878 = 2131296878;
    public static int resId2131297066 = 2131297066;
    public static int resId2131297231 = 2131297231;
    public static int resId2131297340 = 2131297340;
    public static int resId2131297403 = 2131297403;
    public static int resId2131297468 = 2131297468;
    public static int resId2131297533 = 2131297533;

    public static int resId2131296433 = 2131296433;
    public static int resId2131296506 = 2131296506;
    public static int resId2131296675 = 2131296675;
    public static int resId2131296768 = 2131296768;
    public static int resId2131296881 = 2131296881;
    public static int resId2131297068 = 2131297068;
    public static int resId2131297232 = 2131297232;
    public static int resId2131297341 = 2131297341;
    public static int resId2131297404 = 2131297404;
    public static int resId2131297469 = 2131297469;
    public static int resId2131297534 = 2131297534;

    public static int resId2131296434 = 2131296434;
    public static int resId2131296507 = 2131296507;
    public static int resId2131296676 = 2131296676;
    public static int resId2131296779 = 2131296779;
    public static int resId2131296882 = 2131296882;
    public static int resId2131297073 = 2131297073;
    public static int resId2131297233 = 2131297233;
    public static int resId2131297342 = 2131297342;
    public static int resId2131297406 = 2131297406;
    public static int resId2131297470 = 2131297470;
    public static int resId2131297535 = 2131297535;

    public static int resId2131296435 = 2131296435;
    public static int resId2131296509 = 2131296509;
    public static int resId2131296677 = 2131296677;
    public static int resId2131296786 = 2131296786;
    public static int resId2131296883 = 2131296883;
    public static int resId2131297083 = 2131297083;
    public static int resId2131297235 = 2131297235;
    public static int resId2131297345 = 2131297345;
    public static int resId2131297408 = 2131297408;
    public static int resId2131297471 = 2131297471;
    public static int resId2131297536 = 2131297536;

    public static int resId2131296436 = 2131296436;
    public static int resId2131296519 = 2131296519;
    public static int resId2131296678 = 2131296678;
    public static int resId2131296788 = 2131296788;
    public static int resId2131296884 = 2131296884;
    public static int resId2131297084 = 2131297084;
    public static int resId2131297236 = 2131297236;
    public static int resId2131297346 = 2131297346;
    public static int resId2131297409 = 2131297409;
    public static int resId2131297472 = 2131297472;
    public static int resId2131297537 = 2131297537;

    public static int resId2131296437 = 2131296437;
    public static int resId2131296520 = 2131296520;
    public static int resId2131296679 = 2131296679;
    public static int resId2131296789 = 2131296789;
    public static int resId2131296885 = 2131296885;
    public static int resId2131297085 = 2131297085;
    public static int resId2131297237 = 2131297237;
    public static int resId2131297348 = 2131297348;
    public static int resId2131297410 = 2131297410;
    public static int resId2131297473 = 2131297473;
    public static int resId2131297538 = 2131297538;

    public static int resId2131296438 = 2131296438;
    public static int resId2131296522 = 2131296522;
    public static int resId2131296680 = 2131296680;
    public static int resId2131296790 = 2131296790;
    public static int resId2131296886 = 2131296886;
    public static int resId2131297086 = 2131297086;
    public static int resId2131297238 = 2131297238;
    public static int resId2131297349 = 2131297349;
    public static int resId2131297411 = 2131297411;
    public static int resId2131297474 = 2131297474;
    public static int resId2131297539 = 2131297539;

    public static int resId2131296440 = 2131296440;
    public static int resId2131296532 = 2131296532;
    public static int resId2131296681 = 2131296681;
    public static int resId2131296794 = 2131296794;
    public static int resId2131296887 = 2131296887;
    public static int resId2131297088 = 2131297088;
    public static int resId2131297239 = 2131297239;
    public static int resId2131297351 = 2131297351;
    public static int resId2131297412 = 2131297412;
    public static int resId2131297475 = 2131297475;
    public static int resId2131297540 = 2131297540;

    public static int resId2131296441 = 2131296441;
    public static int resId2131296534 = 2131296534;
    public static int resId2131296682 = 2131296682;
    public static int resId2131296795 = 2131296795;
    public static int resId2131296889 = 2131296889;
    public static int resId2131297089 = 2131297089;
    public static int resId2131297240 = 2131297240;
    public static int resId2131297352 = 2131297352;
    public static int resId2131297413 = 2131297413;
    public static int resId2131297476 = 2131297476;
    public static int resId2131297541 = 2131297541;

    /**
     * This block opens with values lower than any in the blocks above it. Keep the name and the
     * value identical when adding or moving a field here.
     */
    public static int resId2131296331 = 2131296331;
    public static int resId2131296442 = 2131296442;
    public static int resId2131296537 = 2131296537;
    public static int resId2131296683 = 2131296683;
    public static int resId2131296797 = 2131296797;
    public static int resId2131296893 = 2131296893;
    public static int resId2131297091 = 2131297091;
    public static int resId2131297241 = 2131297241;
    public static int resId2131297353 = 2131297353;
    public static int resId2131297414 = 2131297414;
    public static int resId2131297477 = 2131297477;
    public static int resId2131297543 = 2131297543;

    public static int resId2131296334 = 2131296334;
    public static int resId2131296443 = 2131296443;
    public static int resId2131296543 = 2131296543;
    public static int resId2131296684 = 2131296684;
    public static int resId2131296803 = 2131296803;
    public static int resId2131296894 = 2131296894;
    public static int resId2131297092 = 2131297092;
    public static int resId2131297242 = 2131297242;
    public static int resId2131297354 = 2131297354;
    public static int resId2131297415 = 2131297415;
    public static int resId2131297478 = 2131297478;
    public static int resId2131297544 = 2131297544;

    public static int resId2131296335 = 2131296335;
    public static int resId2131296444 = 2131296444;
    public static int resId2131296544 = 2131296544;
    public static int resId2131296685 = 2131296685;
    public static int resId2131296805 = 2131296805;
    public static int resId2131296895 = 2131296895;
    public static int resId2131297093 = 2131297093;
    public static int resId2131297259 = 2131297259;
    public static int resId2131297355 = 2131297355;
    public static int resId2131297416 = 2131297416;
    public static int resId2131297479 = 2131297479;
    public static int resId2131297545 = 2131297545;

    public static int resId2131296336 = 2131296336;
    public static int resId2131296445 = 2131296445;
    public static int resId2131296547 = 2131296547;
    public static int resId2131296686 = 2131296686;
    public static int resId2131296809 = 2131296809;
    public static int resId2131296896 = 2131296896;
    public static int resId2131297094 = 2131297094;
    public static int resId2131297260 = 2131297260;
    public static int resId2131297356 = 2131297356;
    public static int resId2131297417 = 2131297417;
    public static int resId2131297480 = 2131297480;
    public static int resId2131297546 = 2131297546;

    public static int resId2131296337 = 2131296337;
    public static int resId2131296446 = 2131296446;
    public static int resId2131296548 = 2131296548;
    public static int resId2131296687 = 2131296687;
    public static int resId2131296811 = 2131296811;
    public static int resId2131296897 = 2131296897;
    public static int resId2131297097 = 2131297097;
    public static int resId2131297264 = 2131297264;
    public static int resId2131297357 = 2131297357;
    public static int resId2131297418 = 2131297418;
    public static int resId2131297481 = 2131297481;
    public static int resId2131297547 = 2131297547;

    public static int resId2131296343 = 2131296343;
    public static int resId2131296447 = 2131296447;
    public static int resId2131296549 = 2131296549;
    public static int resId2131296688 = 2131296688;
    public static int resId2131296812 = 2131296812;
    public static int resId2131296899 = 2131296899;
    public static int resId2131297104 = 2131297104;
    public static int resId2131297279 = 2131297279;
    public static int resId2131297358 = 2131297358;
    public static int resId2131297419 = 2131297419;
    public static int resId2131297482 = 2131297482;
    public static int resId2131297549 = 2131297549;

    public static int resId2131296366 = 2131296366;
    public static int resId2131296448 = 2131296448;
    public static int resId2131296550 = 2131296550;
    public static int resId2131296689 = 2131296689;
    public static int resId2131296820 = 2131296820;
    public static int resId2131296900 = 2131296900;
    public static int resId2131297108 = 2131297108;
    public static int resId2131297280 = 2131297280;
    public static int resId2131297360 = 2131297360;
    public static int resId2131297420 = 2131297420;
    public static int resId2131297483 = 2131297483;
    public static int resId2131297550 = 2131297550;

    public static int resId2131296372 = 2131296372;
    public static int resId2131296449 = 2131296449;
    public static int resId2131296552 = 2131296552;
    public static int resId2131296690 = 2131296690;
    public static int resId2131296821 = 2131296821;
    public static int resId2131296901 = 2131296901;
    public static int resId2131297109 = 2131297109;
    public static int resId2131297282 = 2131297282;
    public static int resId2131297361 = 2131297361;
    public static int resId2131297421 = 2131297421;
    public static int resId2131297484 = 2131297484;
    public static int resId2131297551 = 2131297551;

    public static int resId2131296373 = 2131296373;
    public static int resId2131296450 = 2131296450;
    public static int resId2131296553 = 2131296553;
    public static int resId2131296691 = 2131296691;
    public static int resId2131296823 = 2131296823;
    public static int resId2131296903 = 2131296903;
    public static int resId2131297110 = 2131297110;
    public static int resId2131297283 = 2131297283;
    public static int resId2131297362 = 2131297362;
    public static int resId2131297423 = 2131297423;
    public static int resId2131297485 = 2131297485;
    public static int resId2131297552 = 2131297552;

    public static int resId2131296379 = 2131296379;
    public static int resId2131296453 = 2131296453;
    public static int resId2131296554 = 2131296554;
    public static int resId2131296692 = 2131296692;
    public static int resId2131296824 = 2131296824;
    public static int resId2131296904 = 2131296904;
    public static int resId2131297111 = 2131297111;
    public static int resId2131297285 = 2131297285;
    public static int resId2131297363 = 2131297363;
    public static int resId2131297424 = 2131297424;
    public static int resId2131297486 = 2131297486;
    public static int resId2131297553 = 2131297553;

    public static int resId2131296382 = 2131296382;
    public static int resId2131296454 = 2131296454;
    public static int resId2131296558 = 2131296558;
    public static int resId2131296693 = 2131296693;
    public static int resId2131296825 = 2131296825;
    public static int resId2131296905 = 2131296905;
    public static int resId2131297117 = 2131297117;
    public static int resId2131297289 = 2131297289;
    public static int resId2131297364 = 2131297364;
    public static int resId2131297425 = 2131297425;
    public static int resId2131297487 = 2131297487;
    public static int resId2131297554 = 2131297554;

    public static int resId2131296383 = 2131296383;
    public static int resId2131296455 = 2131296455;
    public static int resId2131296560 = 2131296560;
    public static int resId2131296694 = 2131296694;
    public static int resId2131296826 = 2131296826;
    public static int resId2131296934 = 2131296934;
    public static int resId2131297118 = 2131297118;
    public static int resId2131297290 = 2131297290;
    public static int resId2131297365 = 2131297365;
    public static int resId2131297426 = 2131297426;
    public static int resId2131297488 = 2131297488;
    public static int resId2131297555 = 2131297555;

    public static int resId2131296384 = 2131296384;
    public static int resId2131296456 = 2131296456;
    public static int resId2131296561 = 2131296561;
    public static int resId2131296695 = 2131296695;
    public static int resId2131296827 = 2131296827;
    public static int resId2131296942 = 2131296942;
    public static int resId2131297121 = 2131297121;
    public static int resId2131297296 = 2131297296;
    public static int resId2131297366 = 2131297366;
    public static int resId2131297428 = 2131297428;
    public static int resId2131297490 = 2131297490;
    public static int resId2131297556 = 2131297556;

    public static int resId2131296395 = 2131296395;
    public static int resId2131296457 = 2131296457;
    public static int resId2131296562 = 2131296562;
    public static int resId2131296696 = 2131296696;
    public static int resId2131296829 = 2131296829;
    public static int resId2131296967 = 2131296967;
    public static int resId2131297122 = 2131297122;
    public static int resId2131297297 = 2131297297;
    public static int resId2131297367 = 2131297367;
    public static int resId2131297429 = 2131297429;
    public static int resId2131297491 = 2131297491;
    public static int resId2131297562 = 2131297562;

    public static int resId2131296396 = 2131296396;
    public static int resId2131296459 = 2131296459;
    public static int resId2131296567 = 2131296567;
    public static int resId2131296697 = 2131296697;
    public static int resId2131296831 = 2131296831;
    public static int resId2131296969 = 2131296969;
    public static int resId2131297123 = 2131297123;
    public static int resId2131297298 = 2131297298;
    public static int resId2131297368 = 2131297368;
    public static int resId2131297430 = 2131297430;
    public static int resId2131297492 = 2131297492;
    public static int resId2131297563 = 2131297563;

    public static int resId2131296397 = 2131296397;
    public static int resId2131296460 = 2131296460;
    public static int resId2131296573 = 2131296573;
    public static int resId2131296699 = 2131296699;
    public static int resId2131296832 = 2131296832;
    public static int resId2131296970 = 2131296970;
    public static int resId2131297124 = 2131297124;
    public static int resId2131297299 = 2131297299;
    public static int resId2131297369 = 2131297369;
    public static int resId2131297431 = 2131297431;
    public static int resId2131297493 = 2131297493;
    public static int resId2131297566 = 2131297566;

    public static int resId2131296398 = 2131296398;
    public static int resId2131296461 = 2131296461;
    public static int resId2131296585 = 2131296585;
    public static int resId2131296700 = 2131296700;
    public static int resId2131296835 = 2131296835;
    public static int resId2131296971 = 2131296971;
    public static int resId2131297126 = 2131297126;
    public static int resId2131297300 = 2131297300;
    public static int resId2131297370 = 2131297370;
    public static int resId2131297433 = 2131297433;
    public static int resId2131297495 = 2131297495;
    public static int resId2131297568 = 2131297568;

    public static int resId2131296399 = 2131296399;
    public static int resId2131296462 = 2131296462;
    public static int resId2131296587 = 2131296587;
    public static int resId2131296701 = 2131296701;
    public static int resId2131296838 = 2131296838;
    public static int resId2131296972 = 2131296972;
    public static int resId2131297128 = 2131297128;
    public static int resId2131297301 = 2131297301;
    public static int resId2131297371 = 2131297371;
    public static int resId2131297434 = 2131297434;
    public static int resId2131297496 = 2131297496;
    public static int resId2131297574 = 2131297574;

    public static int resId2131296400 = 2131296400;
    public static int resId2131296463 = 2131296463;
    public static int resId2131296597 = 2131296597;
    public static int resId2131296705 = 2131296705;
    public static int resId2131296839 = 2131296839;
    public static int resId2131296973 = 2131296973;
    public static int resId2131297135 = 2131297135;
    public static int resId2131297302 = 2131297302;
    public static int resId2131297372 = 2131297372;
    public static int resId2131297435 = 2131297435;
    public static int resId2131297497 = 2131297497;
    public static int resId2131297575 = 2131297575;

    public static int resId2131296401 = 2131296401;
    public static int resId2131296464 = 2131296464;
    public static int resId2131296604 = 2131296604;
    public static int resId2131296706 = 2131296706;
    public static int resId2131296840 = 2131296840;
    public static int resId2131296974 = 2131296974;
    public static int resId2131297147 = 2131297147;
    public static int resId2131297303 = 2131297303;
    public static int resId2131297373 = 2131297373;
    public static int resId2131297436 = 2131297436;
    public static int resId2131297498 = 2131297498;
    public static int resId2131297576 = 2131297576;

    public static int resId2131296402 = 2131296402;
    public static int resId2131296465 = 2131296465;
    public static int resId2131296605 = 2131296605;
    public static int resId2131296707 = 2131296707;
    public static int resId2131296841 = 2131296841;
    public static int resId2131296975 = 2131296975;
    public static int resId2131297151 = 2131297151;
    public static int resId2131297304 = 2131297304;
    public static int resId2131297374 = 2131297374;
    public static int resId2131297437 = 2131297437;
    public static int resId2131297499 = 2131297499;
    public static int resId2131297577 = 2131297577;

    public static int resId2131296403 = 2131296403;
    public static int resId2131296466 = 2131296466;
    public static int resId2131296607 = 2131296607;
    public static int resId2131296708 = 2131296708;
    public static int resId2131296844 = 2131296844;
    public static int resId2131296976 = 2131296976;
    public static int resId2131297152 = 2131297152;
    public static int resId2131297305 = 2131297305;
    public static int resId2131297375 = 2131297375;
    public static int resId2131297438 = 2131297438;
    public static int resId2131297501 = 2131297501;
    public static int resId2131297578 = 2131297578;

    public static int resId2131296404 = 2131296404;
    public static int resId2131296467 = 2131296467;
    public static int resId2131296608 = 2131296608;
    public static int resId2131296709 = 2131296709;
    public static int resId2131296845 = 2131296845;
    public static int resId2131296977 = 2131296977;
    public static int resId2131297153 = 2131297153;
    public static int resId2131297306 = 2131297306;
    public static int resId2131297376 = 2131297376;
    public static int resId2131297439 = 2131297439;
    public static int resId2131297502 = 2131297502;
    public static int resId2131297582 = 2131297582;

    public static int resId2131296405 = 2131296405;
    public static int resId2131296469 = 2131296469;
    public static int resId2131296609 = 2131296609;
    public static int resId2131296712 = 2131296712;
    public static int resId2131296848 = 2131296848;
    public static int resId2131296978 = 2131296978;
    public static int resId2131297155 = 2131297155;
    public static int resId2131297317 = 2131297317;
    public static int resId2131297378 = 2131297378;
    public static int resId2131297440 = 2131297440;
    public static int resId2131297503 = 2131297503;
    public static int resId2131297583 = 2131297583;

    public static int resId2131296406 = 2131296406;
    public static int resId2131296470 = 2131296470;
    public static int resId2131296612 = 2131296612;
    public static int resId2131296714 = 2131296714;
    public static int resId2131296849 = 2131296849;
    public static int resId2131296979 = 2131296979;
    public static int resId2131297157 = 2131297157;
    public static int resId2131297318 = 2131297318;
    public static int resId2131297379 = 2131297379;
    public static int resId2131297441 = 2131297441;
    public static int resId2131297504 = 2131297504;
    public static int resId2131297584 = 2131297584;

    public static int resId2131296407 = 2131296407;
    public static int resId2131296471 = 2131296471;
    public static int resId2131296613 = 2131296613;
    public static int resId2131296716 = 2131296716;
    public static int resId2131296851 = 2131296851;
    public static int resId2131296980 = 2131296980;
    public static int resId2131297173 = 2131297173;
    public static int resId2131297319 = 2131297319;
    public static int resId2131297380 = 2131297380;
    public static int resId2131297442 = 2131297442;
    public static int resId2131297505 = 2131297505;
    public static int resId2131297585 = 2131297585;
}
