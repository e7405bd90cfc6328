/*
 * Simulates balls rolling on a table in 14-bit fixed point. Each ball keeps a unit direction in
 * velocity and a magnitude in speed. stepPhysics turns these into a step for an interval, and
 * integrate applies that step, then friction and a decaying push. Bodies prepend themselves, by
 * kind, to static singly linked lists headed by unitHead, copyHead, pocketHead, cushionHead,
 * knuckleHead and wallHead, while the static slots and anchors arrays supply segments and points
 * for the swept tests. planMoves and moveChain ask searchPair for the earliest contact, move every
 * ball to that time and dispatch on the second body's kind. All results pass through shared
 * statics (pairFirst, pairSecond and the times/pairs table), so searches and responses must not
 * interleave.
 */
package app.motion;

final class Body {

    /**
     * Kind code; the constructor files kinds 1, 2, 8, 16 and 128 into lists, and contact dispatch
     * switches on the second body's kind.
     */
    int kind;
    /**
     * Position in 14-bit fixed point; update shifts right by 14 to get whole screen units.
     */
    int posX;
    int posY;
    /**
     * Unit direction of travel; speed holds the magnitude, so code needing the full vector scales
     * by speed first and normalizes again after.
     */
    int[] velocity;
    /**
     * Snapshot of this ball, made in the constructor and refreshed by syncCopies through copyFrom.
     */
    Body copy;
    boolean sinking;
    /**
     * Set from the render item's imageId; used as a bit index into allowMask, and update tests it
     * to choose animations; Java's 1 << phase wraps at 32.
     */
    int phase;
    /**
     * Displacement for the current interval, written by stepPhysics and added by integrate; the
     * swept boxes and contact tests in searchPair read it.
     */
    int[] step;
    /**
     * Set after a body has been moved; searchPair recomputes step only for flagged bodies and
     * clears the flag.
     */
    boolean updated;
    /**
     * Extra vector added to the velocity in each integrate call and shrunk toward zero there.
     */
    int[] push;
    int speed;
    RenderItem unit;
    int count;
    int turn;
    int[] aim;
    Body next;
    /**
     * Counted down by dt in stepPhysics; while positive the step is a third of normal and
     * searchPair skips the body; update compares it with limit to choose the swing variant.
     */
    int delay;
    int limit;
    /**
     * For segment bodies aim and anchor are the endpoints and heading is the normal read by
     * evalSegment; bounceOff reads the second body's heading.
     */
    int[] anchor;
    int[] heading;
    /**
     * Body that seek closes in on; set by steerToward.
     */
    Body target;
    /**
     * Set when the sinking animation completes; after that seek does nothing more.
     */
    boolean docked;
    Body ahead;
    /**
     * Kind 256 matches no constructor case, so cloth sits in no list; it is only passed to
     * Engine.linkPair.
     */
    static Body cloth = new Body(256, null);
    int weight = 3;
    /**
     * Earliest pair from the last searchPair call, read by planMoves and moveChain straight after.
     */
    static Body pairFirst;
    static Body pairSecond;
    /**
     * Table of up to seven pending contacts, kept sorted by time by insertPair; times[i] belongs
     * to pairs[i][0] and pairs[i][1].
     */
    static int[] times = new int[7];
    static Body[][] pairs = new Body[7][2];
    /**
     * One bit per phase of the bodies still to be searched as movers; -1 means every body.
     */
    static int allowMask;
    static int pairCount;
    /**
     * -1 until the table fills during a plan; it is then set to 7 and counted down once per
     * handled contact.
     */
    static int countdown;
    static Body unitHead;
    static Body copyHead;
    static Body cushionHead;
    static Body knuckleHead;
    static Body pocketHead;
    /**
     * Built during class initialization; its constructor prepends it, so the wall list starts with
     * this body.
     */
    static Body wallHead = new Body(128, null);
    /**
     * Twenty-four segments and twelve points read by searchPair; any of their reach bits can be
     * set, so both arrays must be filled before a search reaches the static tests.
     */
    static Body[] slots = new Body[24];
    static Body[] anchors = new Body[12];
    /**
     * 24-bit result of computeReach: bits 0..11 gate slot lanes, bits 12..23 gate anchors.
     */
    static int reachBits;
    /**
     * searchPair ORs in one bit per moving, delayed or undocked sinking body, with the first list
     * body on bit 1.
     */
    static int mask;

    /**
     * Per-frame visual step. Kind 1 balls pick an animation variant and follow their position. A
     * body whose phase is 66 chases the player and then drags it to its aim point. Kind 512
     * changes Engine.zoom by its variant and places itself behind the player. Any other body
     * returns.
     */
    public final void update() {
        if (kind == 1) {
            if (delay > 0) {
                // turning: swing left, right, then back left
                unit.setOrder(2, -1);
                // With limit 100: delay 250 gives variant 3, 150 gives 4 and 50 gives 3 again as
                // delay falls toward 0.
                if (delay > (limit * 2)) {
                    unit.setVariant(3);

                } else if (delay > limit) {
                    unit.setVariant(4);

                } else {
                    unit.setVariant(3);
                }

            } else {
                // A sinking ball keeps being pulled in by seek until the sinking animation docks
                // it.
                if (sinking) {
                    if (!docked) {
                        seek();
                    }

                } else {
                    // standing still
                    if (speed == 0 && push[0] == 0 && push[1] == 0) {
                        // Picks again only when no variant is set, or when phase is 0 and the
                        // variant is not already 2, so a running idle variant is not restarted
                        // each frame.
                        if (unit.variant == 0
                                || ((phase == 0) && (unit.variant != 2))) {
                            // nextInt() & 3 is 0..3, so the random pick is variant 2..5; a phase
                            // of 8 or less always gives 2.
                            unit.setVariant(phase > 8 ? (Engine.random.nextInt() & 3) + 2 : 2);
                        }

                    } else {
                        // A moving ball always shows variant 0.
                        if (unit.variant != 0) {
                            unit.setVariant(0);
                        }
                    }
                }
            }

            // Positions are fixed point with 14 fraction bits; screen y grows downward, so world y
            // is negated around originY.
            unit.set(Engine.originX + (posX >> 14), Engine.originY - (posY >> 14));

        } else if (phase == 66) {
            switch (unit.variant) {
                case 0:
                    // move a third of the way towards the player each frame
                    int deltaX = Engine.originX + (Engine.player.posX >> 14) - unit.x;
                    // Integer division truncates toward zero: a gap of 10 closes by 3, 2, 1, 1 and
                    // 1, and then a gap of 2 gives 0, which triggers the snap below.
                    deltaX /= 3;
                    int deltaY = Engine.originY + (-(Engine.player.posY >> 14) - unit.y);
                    deltaY /= 3;
                    unit.set(unit.x + deltaX, unit.y + deltaY);

                    // Both deltas reach zero once each gap is under 3; the item then snaps onto
                    // the player and variant 1 starts the drag.
                    if (deltaX == 0 && deltaY == 0) {
                        Engine.player.unit.visible = true;
                        unit.set(Engine.originX + (Engine.player.posX >> 14), Engine.originY + (-(Engine.player.posY >> 14)));
                        unit.setVariant(1);
                    }

                    break;

                case 1:
                    Engine.player.unit.visible = true;

                    // dragDone lives in Engine; once it is set the item only tracks the player.
                    if (!Engine.dragDone) {
                        // drag the player a third of the way towards its aim point
                        int deltaX2 = (Engine.player.aim[0] >> 14) + Engine.originX - unit.x;
                        deltaX2 /= 3;
                        int deltaY2 = -(Engine.player.aim[1] >> 14) - unit.y + Engine.originY;
                        deltaY2 /= 3;
                        // Screen deltas go back to world units through a left shift by 14, and y
                        // is negated because screen y grows downward.
                        Engine.player.setPosition(Engine.player.posX + (deltaX2 << 14), Engine.player.posY + (-deltaY2 << 14));

                        if ((Engine.player != null) && (unit != null)) {
                            unit.set(Engine.originX + (Engine.player.posX >> 14),
                                    Engine.originY - (Engine.player.posY >> 14));
                        }

                        // When the drag stops moving, the player is set exactly onto its aim, so
                        // no rounding gap is left.
                        if (deltaX2 == 0 && deltaY2 == 0) {
                            Engine.player.setPosition(Engine.player.aim[0], Engine.player.aim[1]);
                            Engine.dragDone = true;
                        }
                    } else {
                        unit.set(Engine.originX + (Engine.player.posX >> 14),
                                Engine.originY - (Engine.player.posY >> 14));
                    }
                    break;

                default:
                    break;
            }
        } else {
            if (kind != 512) {
                return;
            }

            switch (unit.variant) {
                case 3:
                    unit.visible = true;
                    // Variants 3 and 9 grow zoom each frame, 4 and 8 shrink it down to a floor of
                    // 53248, and 5 derives it from Engine.tilt.
                    Engine.zoom += 32768;
                    break;

                case 4:
                    // fastMode shrinks zoom much faster per frame; the floor below stops the
                    // shrink.
                    Engine.zoom -= Engine.fastMode ? 1638400 : 245760;

                    if (Engine.zoom < 53248) {
                        Engine.zoom = 53248;
                    }
                    break;

                case 5:
                    unit.visible = true;
                    Engine.zoom = Engine.tilt * 46 + 131072;
                    break;

                case 8:
                    unit.visible = true;
                    Engine.zoom -= 81920;

                    if (Engine.zoom < 53248) {
                        Engine.zoom = 53248;
                    }
                    break;

                case 9:
                    unit.visible = true;
                    Engine.zoom += 81920;
                    break;

                case 10:
                    unit.visible = true;
                    // Fades by the frame tick; variant 11 ends the fade and, like 10, skips the
                    // placement below.
                    Engine.timer -= Engine.tick;

                    if (Engine.timer <= 0 || RenderItem.alpha <= 0) {
                        RenderItem.alpha = 0;
                        unit.variant = 11;
                    }
                    break;

                default:
                    break;
            }

            if ((unit.variant != 10) && (unit.variant != 11)) {
                // place the camera behind the probe along the view direction
                int[] dirVec;
                // dirVec is copied before scaling so the shared Engine.dirVec is left alone.
                Engine.normalize(dirVec = Engine.copyVec(Engine.dirVec), Engine.length(dirVec));
                // The unit direction scaled by -zoom gives a point zoom units behind the player
                // along dirVec, which is then shifted to screen units.
                Engine.scaleVec(dirVec, -Engine.zoom);
                unit.set(Engine.originX + ((Engine.player.posX + dirVec[0]) >> 14),
                        Engine.originY - ((Engine.player.posY + dirVec[1]) >> 14));
            }
        }
    }

    /**
     * Moves a sinking ball toward target and finishes with the sinking animation. While variant 1
     * plays, the ball is docked and hidden once the animation completes. Any other variant moves
     * the ball half of the remaining offset per call, and switches to variant 1 when the ball is
     * near its target or has none.
     */
    final void seek() {
        if (unit.variant == 1) {
            if (!docked && unit.complete()) {
                docked = true;
                unit.hide();
            }

        } else {
            if (target == null || nearTarget()) {
                unit.setVariant(1);
                return;
            }

            // close half of the remaining distance
            int deltaX = target.posX - posX;
            int deltaY = target.posY - posY;
            // The shift rounds toward negative infinity, so an offset of -3 moves by -2 and an
            // offset of 1 moves by 0.
            posX += deltaX >> 1;
            posY += deltaY >> 1;
        }
    }

    /**
     * True when Engine.lengthSq of the offset to target is below 50176.
     */
    private boolean nearTarget() {
        int[] dir = new int[2];
        dir[0] = target.posX - posX;
        dir[1] = target.posY - posY;

        if (Engine.lengthSq(dir) < 50176) {
            return true;

        } else {
            return false;

        }
    }

    /**
     * Allocates the arrays a kind needs and prepends the body to its kind's list, so each list
     * runs from newest to oldest; kind 512 and unknown kinds join no list. A kind 1 ball also
     * builds its snapshot with the copy constructor, which links nothing, and prepends that
     * snapshot to the copy list only.
     */
    Body(int type, RenderItem item) {
        kind = type;

        switch (kind) {
            case 1:
                velocity = Engine.makeVec(0, 0);
                step = new int[2];
                push = new int[2];
                aim = new int[2];
                anchor = new int[2];

                next = unitHead;
                unitHead = this;

                // The copy is taken before unit and phase are set below, so it starts with a null
                // unit and phase 0 until syncCopies runs.
                copy = new Body(this);

                copy.next = copyHead;
                copyHead = copy;

                break;

            case 2:
                aim = new int[2];

                next = pocketHead;
                pocketHead = this;
                break;

            case 8:
                aim = new int[2];
                anchor = new int[2];
                heading = new int[2];
                velocity = Engine.makeVec(0, 0);

                next = cushionHead;
                cushionHead = this;
                break;

            case 16:
                next = knuckleHead;
                knuckleHead = this;
                break;

            case 128:
                next = wallHead;
                wallHead = this;
                break;

            case 512:
                aim = new int[2];
                anchor = new int[2];
                break;

            default:
                break;

        }

        if (item != null) {
            unit = item;
            // phase takes the item's imageId, which update and the search masks read.
            phase = unit.imageId;
        }
    }

    /**
     * Field-by-field snapshot; phase, next and copy are not taken over, and vector fields are set
     * only where src has them.
     */
    Body(Body src) {
        unit = src.unit;
        posX = src.posX;
        posY = src.posY;
        kind = src.kind;
        ahead = src.ahead;
        sinking = src.sinking;
        delay = src.delay;
        limit = src.limit;
        turn = src.turn;
        target = src.target;
        docked = src.docked;
        speed = src.speed;
        weight = src.weight;

        if (src.velocity != null) {
            velocity = Engine.copyVec(src.velocity);
        }
        if (src.step != null) {
            step = Engine.copyVec(src.step);
        }
        if (src.push != null) {
            push = Engine.copyVec(src.push);
        }
        if (src.aim != null) {
            aim = Engine.copyVec(src.aim);
        }
        if (src.anchor != null) {
            anchor = Engine.copyVec(src.anchor);
        }
        if (src.heading != null) {
            heading = Engine.copyVec(src.heading);
        }
    }

    /**
     * Refreshes this snapshot from src without allocating. Kind 1 vectors are copied element by
     * element into this body's own arrays, so a kind 1 target must already own velocity, step and
     * push, as a ball's copy does.
     */
    final void copyFrom(Body src) {
        phase = src.phase;
        unit = src.unit;
        posX = src.posX;
        posY = src.posY;
        kind = src.kind;
        ahead = src.ahead;
        docked = src.docked;
        weight = src.weight;

        switch (kind) {
            case 1:
                speed = src.speed;
                velocity[0] = src.velocity[0];
                velocity[1] = src.velocity[1];
                sinking = src.sinking;
                delay = src.delay;
                limit = src.limit;
                turn = src.turn;
                target = src.target;
                step[0] = src.step[0];
                step[1] = src.step[1];
                push[0] = src.push[0];
                push[1] = src.push[1];
                break;

            default:
                break;
        }
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    final void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Computes step for an interval of dt. Without delay the step is velocity times speed as a
     * 14-bit product, times dt / 1024: velocity (16384, 0), speed 32768 and dt 512 give 32768 *
     * 512 >> 10 = 16384 in x. While delay runs it is counted down by dt and the step drops to a
     * third.
     */
    private void stepPhysics(int dt) {
        if (delay == 0) {
            step[0] = (int) ((long) velocity[0] * speed >> 14) * dt >> 10;
            step[1] = (int) ((long) velocity[1] * speed >> 14) * dt >> 10;

        } else {
            if (delay <= dt) {
                delay = 0;
                limit = 0;

                for (Body other = pocketHead; other != null; other = other.next) {
                    // Passing delay here is always 0 because it was just cleared, so this is a
                    // pure overlap test against each pocket.
                    if (evalPocket(delay, Engine.player, other) == 0) {
                        // On an overlap the player is linked with that pocket and steered into it,
                        // and this body is set sinking, which skips the playfield test below.
                        Engine.linkPair(Engine.player, other);
                        steerToward(Engine.player, other);

                        sinking = true;
                        break;
                    }
                }

                if (!sinking) {
                    // still inside the playfield: slow down, otherwise stop at the wall
                    if ((posX - 53248 >= 245760)
                            && (posX + 53248 <= 1654784)
                            && (-posY - 53248 >= 212992)
                            && (-posY + 53248 <= 3112960)) {
                        // Inside means the ball's square, reaching 53248 on each side, lies within
                        // x 245760..1654784 and -y 212992..3112960.
                        Engine.linkPair(Engine.player, cloth);
                        speed >>= 1;

                    } else {
                        speed = 0;
                        Engine.linkPair(Engine.player, wallHead);
                        sinking = true;
                    }
                }

            } else {
                delay -= dt;
            }

            // a third of the normal step while delayed
            step[0] = (int) ((long) velocity[0] * speed >> 14) / 3 * dt >> 10;
            step[1] = (int) ((long) velocity[1] * speed >> 14) / 3 * dt >> 10;
        }
    }

    /**
     * Applies the current step, then friction and push for the same dt. normDt maps dt 1024 to
     * 16384 (one); dt must stay below 131072, or dt << 14 overflows int.
     */
    private void integrate(int dt) {
        posX += step[0];
        posY += step[1];

        int normDt = (dt << 14) >> 10;

        // friction
        if (speed != 0) {
            // Friction removes 196608 per 16384 of normDt: dt 1024 takes 196608 off speed, dt 64
            // takes 12288. Below 16384 the ball stops and its step is cleared, so a later
            // integrate in the same plan adds nothing.
            speed -= (int) (196608L * normDt >> 14);

            if (speed < 16384) {
                speed = 0;
                step[0] = 0;
                step[1] = 0;
            }
        }

        if ((push[0] != 0) || (push[1] != 0)) {
            int pushLen = Engine.length(push);

            // let the push decay
            if (pushLen != 0) {
                int[] addFrame = new int[2];

                addFrame[0] = -push[0];
                addFrame[1] = -push[1];

                Engine.normalize(addFrame, pushLen);
                // decay is 144 times normDt, so dt 1024 removes 2359296 from the push length; when
                // that exceeds the length the push is zeroed instead of reversed.
                int decay = (int) ((2359296 * ((long) normDt)) >> 14);
                Engine.scaleVec(addFrame, decay);

                if (decay > pushLen) {
                    push[0] = 0;
                    push[1] = 0;
                } else {
                    Engine.addVec(push, addFrame);
                }
            } else {
                push[0] = 0;
                push[1] = 0;
            }

            // add the push to the velocity and split it again into direction and speed
            int[] tempVel = new int[2];
            tempVel[0] = push[0];
            tempVel[1] = push[1];

            Engine.scaleVec(tempVel, normDt);
            // velocity becomes the full vector before the push is added; with a push that has
            // decayed to zero, the old direction and speed come back up to rounding.
            Engine.scaleVec(velocity, speed);
            Engine.addVec(velocity, tempVel);

            speed = Engine.length(velocity);

            if (speed != 0) {
                Engine.normalize(velocity, speed);
            }
        }
    }

    /**
     * Reads push, so it suits only bodies that own one (kind 1).
     */
    final boolean isMoving() {
        if ((speed != 0) || (push[0] != 0) || (push[1] != 0)) {
            return true;

        } else {
            return false;

        }
    }

    /**
     * Advances the ball list by dt with full contact handling.
     */
    static void stepAll(int dt) {
        planMoves(unitHead, dt);
    }

    /**
     * Marks every body for search and empties the table; pairCount 0 is enough, as stale slots are
     * only read through it.
     */
    private static void resetPlan() {
        allowMask = -1;
        pairCount = 0;
        countdown = -1;
    }

    /**
     * Event-driven stepping. It searches for contacts within the time left, moves all balls to the
     * earliest one, responds to it and subtracts its time, until no contact falls inside the time
     * left. The final pass then moves everyone through the whole remainder and calls update. For
     * dt 100 with a first contact at 30, all balls move 30, the contact is handled, and the
     * remaining 70 is searched again, rechecking only the two bodies involved.
     */
    private static void planMoves(Body head, int dt) {
        int remaining = dt;
        resetPlan();

        while (remaining > 0) {
            searchPair(head, remaining, true, true, true);

            // earliest collision in the table
            int colTime = times[0];
            pairFirst = pairs[0][0];
            pairSecond = pairs[0][1];
            // A table entry later than the time left is ignored, and the balls simply move through
            // the whole remainder.
            boolean collision = (pairCount > 0) && (colTime <= remaining);

            for (Body actor = head; actor != null; actor = actor.next) {
                if (collision) {
                    // stepPhysics is called again with the collision time so step matches the
                    // shorter interval before integrate moves the body; a delay that the search
                    // counted down by the whole time left gets that time back first.
                    if ((actor.delay > 0) && !actor.updated) {
                        actor.delay += remaining;
                    }
                    actor.stepPhysics(colTime);
                    actor.integrate(colTime);

                } else {
                    actor.integrate(remaining);
                    // update runs only on the final pass, so it runs once per planMoves call.
                    actor.update();
                }
                actor.updated = true;
            }

            if (!collision) {
                return;
            }

            // Engine.linkPair receives every handled pair before its kind-specific response.
            Engine.linkPair(pairFirst, pairSecond);

            // Dispatch uses the second body's kind; kinds without a case, such as 128, get only
            // the linkPair call.
            switch (pairSecond.kind) {
                case 1:
                    collidePair(pairFirst, pairSecond);
                    break;
                case 2:
                    steerToward(pairFirst, pairSecond);
                    break;
                case 8:
                    bounceOff(pairFirst, pairSecond);
                    break;
                case 16:
                    reflectOff(pairFirst, pairSecond);
                    break;
                case 32:
                    bounceOff(pairFirst, pairSecond);
                    break;
                case 64:
                    bounceOff(pairFirst, pairSecond);
                    break;
                default:
                    break;
            }

            // After the table has overflowed, seven handled contacts force a full reset, because
            // contacts dropped by insertPair may now be the earliest; the current contact's time
            // is still subtracted.
            if (countdown != -1) {
                countdown--;

                if (countdown == 0) {
                    resetPlan();
                    remaining -= colTime;
                    continue;
                }
            }

            // only the bodies of the handled pair need new checks
            allowMask = 1 << pairs[0][0].phase;
            // A second body that is not a ball is not in the searched list, so only a ball adds
            // its bit.
            if (pairs[0][1].kind == 1) {
                allowMask |= 1 << pairs[0][1].phase;
            }

            Body newA = pairs[0][0];
            Body newB = pairs[0][1];

            // drop the handled pair and every pair involving its bodies, shift the rest down
            int j = 0;
            // Example: entries at 10, 15 and 20, where the entry at 15 has newA as its second
            // body. j skips to 2 and pairCount drops to 2, the entry at 20 moves to slot 0 as 10,
            // the remaining slots get MAX_VALUE, and the final decrement leaves pairCount 1.
            int k = pairCount;
            int i = 0;
            while (i < k) {
                j++;
                // An entry is skipped when its second body is newA, or, for a ball newB, when
                // either body is newB; entry 0 is never copied because j advances before the first
                // test.
                while (j < k && ((pairs[j][1] == newA) || ((newB.kind == 1) && ((pairs[j][0] == newB) || (pairs[j][1] == newB))))) {
                    j++;
                    pairCount--;
                }

                if (j != k) {
                    // Kept entries are rebased to the new time origin by subtracting the elapsed
                    // colTime.
                    times[i] = times[j] - colTime;
                    pairs[i][0] = pairs[j][0];
                    pairs[i][1] = pairs[j][1];
                    i++;
                    continue;
                }

                for (; i < k; i++) {
                    times[i] = Integer.MAX_VALUE;
                }
                break;
            }

            // This decrement accounts for the handled entry 0.
            pairCount--;
            remaining -= colTime;
        }
    }

    /**
     * Clears reach bits for lanes and points the ball's box cannot touch, given the signs of its
     * velocity and where it sits relative to anchors 0..5. top and bottom hold the box's x extent
     * and right and left its y extent. The x mask and the y mask are ANDed, so a bit survives only
     * if both allow it.
     */
    private static void computeReach(Body b) {
        // one bit per wall lane and corner that can be reached in the direction of travel
        reachBits = 16777215;

        int top = b.posX + 53248;
        int bottom = b.posX - 53248;
        int right = b.posY + 53248;
        int left = b.posY - 53248;

        reachBits = b.velocity[0] < 0
                ? reachBits & (top < anchors[1].posX ? 16260728 : 16776831)
                : reachBits & (bottom > anchors[0].posX ? 517063 : 16774143);

        int laneMask;
        if (b.velocity[1] < 0) {
            if (right < anchors[4].posY) {
                laneMask = 1967884;
            } else if (right < anchors[3].posY) {
                laneMask = 4130590;
            } else if (right < anchors[2].posY) {
                laneMask = 8359838;
            } else {
                laneMask = 16777151;
            }
        } else if (left > anchors[3].posY) {
            laneMask = 8419553;
        } else if (left > anchors[4].posY) {
            laneMask = 12646643;
        } else if (left > anchors[5].posY) {
            laneMask = 14810611;
        } else {
            laneMask = 16776703;
        }
        reachBits = reachBits & laneMask;
    }

    /**
     * Insertion sort into the seven-entry table; equal times keep the older entry first. With
     * times 5 and 9 and pairCount 2, inserting 7 shifts 9 into slot 2, stores 7 in slot 1 and
     * raises pairCount to 3. When the table is full, a time not earlier than the last entry is
     * dropped; otherwise the shift starts one slot lower, which overwrites the last entry.
     */
    private static void insertPair(int colTime, Body pairA, Body pairB) {
        // keeps the table sorted by collision time
        int i = pairCount - 1;

        if (pairCount == 7) {
            if (countdown == -1) {
                // countdown starts only at the first overflow of a plan; resetPlan sets it back to
                // -1.
                countdown = 7;
            }

            if (colTime >= times[i]) {
                return;
            }

            --i;
        }

        for (; i >= 0; --i) {
            if (colTime < times[i]) {
                times[i + 1] = times[i];
                pairs[i + 1][0] = pairs[i][0];
                pairs[i + 1][1] = pairs[i][1];

            } else {
                break;
            }
        }

        times[i + 1] = colTime;
        pairs[i + 1][0] = pairA;
        pairs[i + 1][1] = pairB;

        if (pairCount < 7) {
            pairCount++;
        }
    }

    /**
     * Finds contacts for each body in the list within dt. update restepping only affects bodies
     * flagged updated, and includeStatic allows the pocket, segment and point tests. In table mode
     * (collidable) each body's earliest contact goes to insertPair and colTime restarts per body.
     * In first-hit mode colTime carries across bodies, the overall earliest pair stays in
     * pairFirst and pairSecond, and a time of 0 returns at once. The return value is colTime as it
     * stands at the end, MAX_VALUE if nothing was found.
     */
    static int searchPair(Body head, int dt, boolean update, boolean includeStatic, boolean collidable) {
        int colTime = Integer.MAX_VALUE;
        int entityMask = 1;

        for (Body body = head; body != null; body = body.next) {
            entityMask <<= 1;

            if (update && body.updated) {
                body.stepPhysics(dt);
                body.updated = false;
            }

            // store the best pair of the previous body
            if (collidable && (colTime != Integer.MAX_VALUE)) {
                // The previous body's best is stored only when the next body starts, and the last
                // body's after the loop, so each body adds at most one entry per search.
                insertPair(colTime, pairFirst, pairSecond);
                colTime = Integer.MAX_VALUE;
            }

            // Unmarked bodies are skipped as movers but can still be met as the other body below.
            if (collidable && ((allowMask & (1 << body.phase)) == 0)) {
                continue;
            }

            if (body.sinking) {
                if (!body.docked) {
                    mask |= entityMask;
                }
                continue;
            }

            if (body.delay > 0) {
                mask |= entityMask;
                continue;
            }

            // A body with neither speed nor push can still be hit, but two such bodies are never
            // tested against each other below.
            boolean dataChanged = body.speed != 0 || body.push[0] != 0 || body.push[1] != 0;

            if (dataChanged) {
                mask |= entityMask;
            }

            // bounding box swept by this step
            int bodyRight = (body.step[0] > 0) ? (body.posX + body.step[0]) : body.posX;
            int bodyLeft = (body.step[0] > 0) ? body.posX : (body.posX + body.step[0]);
            int bodyTop = (body.step[1] > 0) ? (body.posY + body.step[1]) : body.posY;
            int bodyBottom = (body.step[1] > 0) ? body.posY : (body.posY + body.step[1]);

            // In a partial search a marked body may meet any body, so the scan starts at head, and
            // the test below tests a pair of two marked bodies only from the one with the higher
            // phase. In a full search other starts after body, so each pair is tested once.
            Body other = collidable && (allowMask != -1) ? head : body.next;

            for (; other != null; other = other.next) {
                if (collidable && (allowMask != -1)
                        && (body.phase <= other.phase)
                        && ((allowMask & (1 << other.phase)) != 0)) {
                    continue;
                }

                // The other body may come later in the list and not yet have its step for this dt.
                if (update && other.updated) {
                    other.stepPhysics(dt);
                    other.updated = false;
                }

                if (other.sinking || (other == body)) {
                    continue;
                }

                if ((other.delay > 0) || (!((other.speed != 0) || (other.push[0] != 0) || (other.push[1] != 0)) && !dataChanged)) {
                    continue;
                }

                // With avoidRange on, bodies more than 425984 apart on either axis are skipped.
                if (Engine.avoidRange && ((Math.abs(body.posY - other.posY) > 425984) || (Math.abs(body.posX - other.posX) > 425984))) {
                    continue;
                }

                int otherRight = (other.step[0] > 0) ? (other.posX + other.step[0]) : other.posX;
                int otherLeft = (other.step[0] > 0) ? other.posX : (other.posX + other.step[0]);
                int otherTop = (other.step[1] > 0) ? (other.posY + other.step[1]) : other.posY;
                int otherBottom = (other.step[1] > 0) ? other.posY : (other.posY + other.step[1]);

                // Broad phase: the swept boxes, grown by 53248 on every side, must overlap before
                // the exact test runs.
                if ((bodyRight + 53248 < otherLeft - 53248)
                        || (otherRight + 53248 < bodyLeft - 53248)
                        || (bodyTop + 53248 < otherBottom - 53248)
                        || (otherTop + 53248 < bodyBottom - 53248)) {
                    continue;
                }

                int allocated = evalBlockPair(dt, body, other);

                if (allocated < Integer.MAX_VALUE) {
                    if (allocated < colTime) {
                        colTime = allocated;
                        pairFirst = body;
                        pairSecond = other;
                    }

                    if (colTime == 0 && !collidable) {
                        return colTime;
                    }
                }
            }

            // Once any body finds no dynamic contact, includeStatic stays true for the rest of
            // this search, since it is the parameter itself.
            if (colTime == Integer.MAX_VALUE) {
                includeStatic = true;
            }

            // Only bodies with speed or push are tested against static bodies.
            if (!dataChanged || !includeStatic) {
                continue;
            }

            // Inside this region no walls or pockets are tested while edgeCheck is on.
            if (Engine.edgeCheck && (-body.posY > 638976) && (-body.posY < 2686976)
                    && (body.posX > 671744) && (body.posX < 1228800)) {
                continue;
            }

            for (Body pocket = pocketHead; pocket != null; pocket = pocket.next) {
                if (Engine.avoidRange && ((Math.abs(body.posY - pocket.posY) > 425984) || (Math.abs(body.posX - pocket.posX) > 425984))) {
                    continue;
                }

                // Pockets use a radius of 81920 (5.0).
                if ((bodyRight + 53248 < pocket.posX - 81920) || (pocket.posX + 81920 < bodyLeft - 53248)
                        || (bodyTop + 53248 < pocket.posY - 81920) || (pocket.posY + 81920 < bodyBottom - 53248)) {
                    continue;
                }

                int tInt = evalPocket(dt, body, pocket);

                if (tInt < Integer.MAX_VALUE) {
                    if (tInt < colTime) {
                        colTime = tInt;
                        pairFirst = body;
                        pairSecond = pocket;
                    }
                    if (colTime == 0 && !collidable) {
                        return colTime;
                    }
                }
            }

            // reachBits is refilled for this body before both static loops read it.
            computeReach(body);

            // the first six lanes hold three walls each, the rest one
            int i = -1;

            // Trace: j 0..2 use lane bit 0, j 3..5 bit 1, and so on up to j 15..17 on bit 5; from
            // j 18 each slot takes its own bit, ending with j 23 on bit 11.
            for (int j = 0; j < 24; j++) {
                if ((i >= 6) || ((j % 3) == 0)) {
                    i++;
                }

                if ((reachBits & (1 << i)) != 0) {
                    Body stat = slots[j];

                    // With avoidRange on, a segment is skipped only when, on both axes, at least
                    // one endpoint lies farther than 425984 from the body.
                    if (Engine.avoidRange
                            && !((Math.abs(body.posY - stat.aim[1]) <= 425984) && (Math.abs(body.posY - stat.anchor[1]) <= 425984))
                            && !((Math.abs(body.posX - stat.aim[0]) <= 425984) && (Math.abs(body.posX - stat.anchor[0]) <= 425984))) {
                        continue;
                    }

                    // Endpoints are ordered per axis so the box test works whichever way the
                    // segment is stored.
                    int[] statMax = (stat.aim[0] > stat.anchor[0]) ? stat.aim : stat.anchor;
                    int[] statMin = (stat.aim[0] > stat.anchor[0]) ? stat.anchor : stat.aim;
                    int[] statUp = (stat.aim[1] > stat.anchor[1]) ? stat.aim : stat.anchor;
                    int[] statDown = (stat.aim[1] > stat.anchor[1]) ? stat.anchor : stat.aim;

                    if ((bodyRight + 53248 < statMin[0]) || (statMax[0] < bodyLeft - 53248)
                            || (bodyTop + 53248 < statDown[1]) || (statUp[1] < bodyBottom - 53248)) {
                        continue;
                    }

                    int tInt2 = evalWallPair(dt, body, stat);

                    if (tInt2 < Integer.MAX_VALUE) {
                        if (tInt2 < colTime) {
                            colTime = tInt2;
                            pairFirst = body;
                            pairSecond = stat;
                        }
                        if ((colTime == 0) && !collidable) {
                            return colTime;
                        }
                    }
                }
            }

            // Anchor n is gated by bit 12+n of reachBits.
            for (int n = 0, s = 12; n < 12; n++, s++) {
                if ((reachBits & (1 << s)) != 0) {
                    Body knuckle = anchors[n];

                    if (Engine.avoidRange && ((Math.abs(body.posY - knuckle.posY) > 425984) || (Math.abs(body.posX - knuckle.posX) > 425984))) {
                        continue;
                    }

                    // The point has no size, so only the ball's grown box must contain it.
                    if ((bodyRight + 53248 < knuckle.posX) || (knuckle.posX < bodyLeft - 53248)
                            || (bodyTop + 53248 < knuckle.posY) || (knuckle.posY < bodyBottom - 53248)) {
                        continue;
                    }

                    int tInt2 = evalKnucklePair(dt, body, knuckle);

                    if (tInt2 < Integer.MAX_VALUE) {
                        if (tInt2 < colTime) {
                            colTime = tInt2;
                            pairFirst = body;
                            pairSecond = knuckle;
                        }
                        if ((colTime == 0) && !collidable) {
                            return colTime;
                        }
                    }
                }
            }
        }

        // Stores the last body's best contact in table mode.
        if (collidable && (colTime != Integer.MAX_VALUE)) {
            insertPair(colTime, pairFirst, pairSecond);
        }

        return colTime;
    }

    /**
     * Time within dt at which two balls touch, using their relative step; MAX_VALUE means no
     * contact in this step. Squared distances from Engine.lengthSq are compared with 692224, which
     * is 106496 squared shifted right by 14, where 106496 is twice the 53248 margin. With dt 0
     * only the current overlap is tested, giving 0 or MAX_VALUE.
     */
    static int evalBlockPair(int dt, Body a, Body b) {
        int result = Integer.MAX_VALUE;
        int[] offset = new int[2];

        offset[0] = b.posX - a.posX;
        offset[1] = b.posY - a.posY;

        int distSq = Engine.lengthSq(offset);

        // without a time step only the current overlap counts
        if (dt == 0) {
            if (distSq < 692224) {
                result = 0;
            }
            return result;
        } else {
            int[] relVel = new int[]{a.step[0], a.step[1]};
            Engine.subtract(relVel, b.step);

            int relVelSq = Engine.lengthSq(relVel);
            int closingDot = Engine.dot(relVel, offset);

            // A non-positive dot means b is not ahead along the relative motion, so the balls are
            // not closing.
            if (closingDot <= 0) {
                return result;
            }

            int[] relDir = new int[]{relVel[0], relVel[1]};
            int relVelLen = Engine.sqrtFix(relVelSq);
            Engine.normalize(relDir, relVelLen);

            int approachDot = Engine.dot(relDir, offset);

            if (approachDot <= 0) {
                return result;
            }

            // Squared perpendicular distance from b to the line of relative motion, by Pythagoras
            // on the 14-bit projection.
            int perpDistSq = distSq - (int) ((long) approachDot * approachDot >> 14);

            if (perpDistSq > 692224) {
                return result;
            }

            // entryDepth is how far along the motion the contact circle is entered; if that lies
            // beyond this step's length, there is no contact.
            int entryDepth = approachDot - Engine.sqrtFix(692224 - perpDistSq);
            if (entryDepth > relVelLen) {
                return result;
            }

            // Fraction of the step in 14 bits, then scaled to dt: relVelLen 16384, entryDepth 8192
            // and dt 100 give a fraction of 8192 and a time of 50. A pair that already overlaps
            // has a negative depth, which is reported as 1.
            int normalizedEntry = (int) (((long) entryDepth << 28) / relVelLen >> 14);
            result = (dt * normalizedEntry) >> 14;

            if (result < 0) {
                result = 1;
            }
        }

        return result;
    }

    /**
     * Same ray-circle test as evalBlockPair, but the pocket is fixed, so only a.step counts, and
     * the squared radius is 409600. The first check rejects when the squared distance beyond the
     * radius exceeds the squared step length.
     */
    private static int evalPocket(int dt, Body a, Body b) {
        int result = Integer.MAX_VALUE;

        int[] offset = new int[2];
        offset[0] = b.posX - a.posX;
        offset[1] = b.posY - a.posY;

        int distSq = Engine.lengthSq(offset);
        int obstacleRadiusSq = 409600;

        if (dt == 0) {
            if (distSq < obstacleRadiusSq) {
                result = 0;
            }
            return result;
        } else {
            int relVelSq = Engine.lengthSq(a.step);

            if ((distSq - obstacleRadiusSq) > relVelSq) {
                return result;
            }

            int[] relDir = new int[]{a.step[0], a.step[1]};
            int relVelLen = Engine.sqrtFix(relVelSq);
            Engine.normalize(relDir, relVelLen);

            int approachDot = Engine.dot(relDir, offset);

            if (approachDot <= 0) {
                return result;
            }

            int perpDistSq = distSq - (int) ((long) approachDot * approachDot >> 14);

            if (perpDistSq > obstacleRadiusSq) {
                return result;
            }

            int entryDepth = approachDot - Engine.sqrtFix(obstacleRadiusSq - perpDistSq);
            if (entryDepth > relVelLen) {
                return result;
            }

            int normalizedEntry = (int) (((long) entryDepth << 28) / relVelLen >> 14);
            result = (dt * normalizedEntry) >> 14;

            if (result < 0) {
                result = 1;
            }
        }

        return result;
    }

    /**
     * Segment bodies keep their endpoints in aim and anchor and their normal in heading.
     */
    private static int evalWallPair(int t, Body path, Body segment) {
        return evalSegment(t, path, segment.aim, segment.anchor, segment.heading);
    }

    /**
     * The ball moves (its step is used), the knuckle stays fixed. 173056 is 3.25 squared.
     */
    private static int evalKnucklePair(int t, Body ball, Body knuckle) {
        int[] ballPos = new int[]{ball.posX, ball.posY};
        int[] offset = new int[]{knuckle.posX, knuckle.posY};

        return clipDistance(ballPos, offset, ball.step, t, 173056);
    }

    /**
     * Contact time against a segment with normal n. The ball must move along n (mu > 0); d is the
     * distance from the ball to point1 along n, minus the 53248 margin; d / mu in 14 bits is the
     * fraction of the step. For example d 8192 and mu 16384 give 8192, which becomes 50 for t 100.
     * A hit counts only if the contact point, pushed out by the margin along n, lies strictly
     * between the endpoints in x, or else in y.
     */
    private static int evalSegment(int t, Body body, int[] point1, int[] point2, int[] normal) {
        int result = Integer.MAX_VALUE;

        // already touching an axis-aligned wall
        if ((point1[0] == point2[0])
                && (Math.abs((point1[0] >> 14) - (body.posX >> 14)) < 2)) {
            // The closeness test works in whole units and looks at neither the motion nor the
            // segment's extent.
            return 1;
        }

        if ((point1[1] == point2[1])
                && (Math.abs((point1[1] >> 14) - (body.posY >> 14)) < 2)) {
            return 1;
        }

        int[] _n = new int[]{normal[0], normal[1]};
        int[] v = new int[]{body.step[0], body.step[1]};
        int mu = Engine.dot(_n, v);

        if (mu > 0) {
            int[] _b = new int[]{point1[0] - body.posX, point1[1] - body.posY};
            int d = Engine.dot(_n, _b);
            d -= 53248;

            // mu >= d keeps the contact within this step; a negative fraction, from a ball already
            // inside the margin, fails here and yields MAX_VALUE.
            if ((mu >= d)
                    && ((int) (((long) d << 28) / mu >> 14)) >= 0) {
                Engine.scaleVec(v, (int) (((long) d << 28) / mu >> 14));

                // contact point on the wall line
                int[] _a = new int[]{body.posX + v[0], body.posY + v[1]};
                Engine.scaleVec(_n, 53248);
                Engine.addVec(_a, _n);

                // For a vertical segment both x clauses are false, so the y test below decides.
                boolean hit = ((point1[0] < point2[0]) && (point1[0] < _a[0]) && (_a[0] < point2[0]))
                        || ((point2[0] < _a[0]) && (_a[0] < point1[0]));

                if (hit) {
                    result = ((t * ((int) (((long) d << 28) / mu >> 14))) >> 14);

                    if (result < 0) {
                        result = 1;
                    }

                    return result;
                }

                hit = ((point1[1] < point2[1]) && (point1[1] < _a[1]) && (_a[1] < point2[1]))
                        || ((point2[1] < _a[1]) && (_a[1] < point1[1]));

                if (hit) {
                    result = ((t * ((int) (((long) d << 28) / mu >> 14))) >> 14);

                    if (result < 0) {
                        result = 1;
                    }

                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Ray-circle contact of a moving start point against a fixed end point with squared radius
     * hitRadiusSq, done as in evalPocket. endPos is overwritten, so callers pass a scratch array.
     */
    private static int clipDistance(int[] startPos, int[] endPos, int[] stepVec, int t, int hitRadiusSq) {
        // endPos becomes the offset from startPos
        Engine.subtract(endPos, startPos);

        int lenSq = Engine.lengthSq(stepVec);
        int aOffsetSq = Engine.lengthSq(endPos);

        // a body that does not move in this step meets nothing
        if ((lenSq == 0) || ((aOffsetSq - hitRadiusSq) > lenSq)) {
            return Integer.MAX_VALUE;
        }

        int[] direction = new int[]{stepVec[0], stepVec[1]};
        int _lenNorm = Engine.sqrtFix(lenSq);

        Engine.normalize(direction, _lenNorm);
        int aProj = Engine.dot(direction, endPos);

        if (aProj < 0) {
            return Integer.MAX_VALUE;
        }

        int aDistSq = aOffsetSq - (int) ((long) aProj * aProj >> 14);

        if (aDistSq > hitRadiusSq) {
            return Integer.MAX_VALUE;
        }

        int s_1 = aProj - Engine.sqrtFix(hitRadiusSq - aDistSq);
        if (s_1 > _lenNorm) {
            return Integer.MAX_VALUE;
        }

        // Fraction of the step, scaled to t; a start point already inside the radius gives a
        // negative s_1 and a result of 1.
        int s_0 = (int) ((((long) s_1 << 28) / _lenNorm) >> 14);
        int u = s_0;
        u = (t * u) >> 14;

        if (u < 0) {
            u = 1;
        }

        return u;
    }

    /**
     * Returns false when the body overlaps a resting ball or a pocket, true when the place is
     * clear.
     */
    static boolean hasClearPath(Body body) {
        // overlap with another resting ball
        for (Body ball = unitHead; ball != null; ball = ball.next) {
            // Sinking balls are ignored, and dt 0 turns both tests into overlap checks that need
            // no step.
            if (ball != body && !ball.sinking && evalBlockPair(0, body, ball) == 0) {
                return false;
            }
        }

        // overlap with a pocket
        for (Body pocket = pocketHead; pocket != null; pocket = pocket.next) {
            if (pocket != body && evalPocket(0, body, pocket) == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Refreshes every ball's snapshot; the kind 1 constructor gives each ball its copy.
     */
    static void syncCopies() {
        for (Body b = unitHead; b != null; b = b.next) {
            b.copy.copyFrom(b);
        }
    }

    /**
     * Moves the list to its single earliest contact within totalTime, or through the whole time if
     * there is none, using searchPair in first-hit mode. Returns the time left after the contact,
     * or a negative number when no contact falls within totalTime. For totalTime 100 and a hit at
     * 40, all bodies move 40, the contact gets its response, and 60 is returned.
     */
    static int moveChain(Body firstBody, int totalTime, boolean includeStatic) {
        int dt = searchPair(firstBody, totalTime, true, includeStatic, false);
        int timeLeftAfterMove = totalTime - dt;

        // Bodies the search restepped already hold a step for totalTime, so integrate alone moves
        // them.
        if (timeLeftAfterMove < 0) {
            for (Body b = firstBody; b != null; b = b.next) {
                b.integrate(totalTime);
                b.updated = true;
            }

        } else {
            for (Body b = firstBody; b != null; b = b.next) {
                // a body that the search stepped had its delay counted down by totalTime; only dt
                // passes
                if ((b.delay > 0) && !b.updated) {
                    b.delay += totalTime;
                }
                // stepPhysics shortens the step to dt before integrate applies it.
                b.stepPhysics(dt);
                b.integrate(dt);
                b.updated = true;
            }

            Engine.linkPair(pairFirst, pairSecond);

            // Same dispatch as in planMoves; update is not called on this path.
            switch (pairSecond.kind) {

                case 1:
                    collidePair(pairFirst, pairSecond);
                    break;

                case 2:
                    steerToward(pairFirst, pairSecond);
                    break;

                case 8:
                    bounceOff(pairFirst, pairSecond);
                    break;

                case 16:
                    reflectOff(pairFirst, pairSecond);
                    break;

                case 32:
                    bounceOff(pairFirst, pairSecond);
                    break;

                case 64:
                    bounceOff(pairFirst, pairSecond);
                    break;

                default:
                    break;
            }
        }

        return timeLeftAfterMove;
    }

    /**
     * Gives the speed that, under friction 12.0, still has speed t after rolling distance d;
     * returns 0 when both roots are negative.
     */
    static int speedToRoll(int t, int d) {
        int friction = 196608;

        int v = (int) (friction * ((long) d) >> 14);
        int dd = (int) ((32768 * ((long) v)) >> 14);
        int tt = (int) ((t * ((long) t)) >> 14);

        // v becomes the square root of t*t + 2*friction*d in 14-bit fixed point, where 32768
        // stands for two.
        v = Engine.sqrtFix(tt + dd);

        // both roots of the quadratic
        int z_1 = (int) (((long) (-t + v) << 28) / friction >> 14);
        int z_2 = (int) (((long) (-t - v) << 28) / friction >> 14);

        if ((z_1 < 0) && (z_2 < 0)) {
            return 0;
        }

        int fTime = (z_1 < 0) ? z_2 : z_1;
        // For the root z_1 this is t + (v - t) = v, so the result is that square root up to
        // rounding; z_2 is used only when z_1 is negative.
        int tFinal = t + (int) (fTime * ((long) friction) >> 14);

        return tFinal;
    }

    /**
     * Resolves a contact between two balls treated alike. Both velocities become full vectors, the
     * difference of their components along the unit centre line moves from a to b, and each result
     * is split back into direction and speed. Head on, with a at speed s and b at rest, a keeps no
     * component along the line and b leaves with s.
     */
    private static void collidePair(Body a, Body b) {
        Engine.scaleVec(a.velocity, a.speed);
        Engine.scaleVec(b.velocity, b.speed);

        int[] u1 = a.velocity;
        int[] u2 = b.velocity;
        int[] dtc = new int[]{b.posX - a.posX, b.posY - a.posY};

        // The impulse runs along the centre line, scaled to unit length.
        Engine.normalize(dtc, Engine.length(dtc));

        // exchange the velocity components along the line between the centres
        int delta1 = Engine.dot(dtc, u1);
        int delta2 = Engine.dot(dtc, u2);
        int delta = delta1 - delta2;

        int[] d = new int[]{dtc[0], dtc[1]};

        Engine.scaleVec(d, delta);
        Engine.subtract(u1, d);
        Engine.addVec(u2, d);

        // With damped on, both balls lose the same share of their outgoing vectors.
        if (Engine.damped) {
            Engine.scaleVec(u1, 15360);
            Engine.scaleVec(u2, 15360);
        }

        a.speed = Engine.length(u1);

        if (a.speed != 0) {
            Engine.normalize(u1, a.speed);
        }

        b.speed = Engine.length(u2);

        if (b.speed != 0) {
            Engine.normalize(u2, b.speed);
        }
    }

    /**
     * Aims a at b with a speed that grows with the distance, 5734 per 16384 of offset. It also
     * clears a's push and marks a sinking with b as target, so update passes it to seek.
     */
    private static void steerToward(Body a, Body b) {
        a.velocity[0] = (int) ((b.posX - a.posX) * 5734L >> 14);
        a.velocity[1] = (int) ((b.posY - a.posY) * 5734L >> 14);
        a.speed = Engine.length(a.velocity);

        if (a.speed != 0) {
            Engine.normalize(a.velocity, a.speed);
        }

        a.push[0] = 0;
        a.push[1] = 0;
        a.target = b;
        a.sinking = true;
    }

    /**
     * Mirrors a's velocity about b's heading, adds turn times the perpendicular once, then scales
     * by dd = 16384 - d / 2, where d is the heading component divided by speed in 14 bits. A
     * component of half the speed gives d 8192 and dd 12288. A ball at rest is left untouched.
     */
    private static void bounceOff(Body a, Body b) {
        if (a.speed == 0) {
            return;
        }

        Engine.scaleVec(a.velocity, a.speed);

        int[] sourceVel = a.velocity;
        int[] heading = new int[]{b.heading[0], b.heading[1]};

        int dHeading = Engine.dot(sourceVel, heading);
        int d = (int) (((long) dHeading << 28) / a.speed >> 14);

        // the steeper the hit, the more speed is lost
        int dd = 16384 - (int) ((8192 * ((long) d)) >> 14);

        // Subtracting twice the component along heading mirrors the vector when heading has unit
        // length.
        Engine.scaleVec(heading, -(dHeading << 1));
        Engine.addVec(sourceVel, heading);

        int[] delta = new int[]{sourceVel[0], sourceVel[1]};
        Engine.perpendicular(delta);

        // turn adds a sideways part along the perpendicular once, then is cleared.
        Engine.scaleVec(delta, a.turn);
        Engine.addVec(sourceVel, delta);

        a.turn = 0;
        Engine.scaleVec(sourceVel, dd);
        a.speed = Engine.length(sourceVel);

        if (a.speed != 0) {
            Engine.normalize(sourceVel, a.speed);
        }
    }

    /**
     * Works like bounceOff, but mirrors about the unit vector from a to b and adds no turn.
     */
    private static void reflectOff(Body a, Body b) {
        if (a.speed == 0) {
            return;
        }

        int[] _s = new int[]{b.posX - a.posX, b.posY - a.posY};
        // The reflection is around the unit centre line; the loss term matches bounceOff.
        Engine.normalize(_s, Engine.length(_s));

        Engine.scaleVec(a.velocity, a.speed);

        int dotSV = Engine.dot(_s, a.velocity);
        Engine.scaleVec(_s, -(dotSV << 1));
        Engine.addVec(a.velocity, _s);

        int d = (int) (((long) dotSV << 28) / a.speed >> 14);

        int dd = 16384 - (int) ((8192 * ((long) d)) >> 14);
        Engine.scaleVec(a.velocity, dd);

        a.speed = Engine.length(a.velocity);

        if (a.speed != 0) {
            Engine.normalize(a.velocity, a.speed);
        }
    }
}
